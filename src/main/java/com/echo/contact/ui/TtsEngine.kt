package com.echo.contact.ui

/** TTS 引擎选择：手机系统自带（System）或 Echo。 */
enum class TtsEngine { System, Echo }
