package com.echo.contact.ui

/** 麦克按钮状态机输出的动作。 */
enum class NavHoldAction { SWITCH_TO_CENTER_TAB, START_RECORDING, FINISH_AND_SEND, CANCEL_RECORDING }
