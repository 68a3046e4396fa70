package com.echo.contact.ui

/** 麦克按钮收到的输入事件。 */
enum class NavHoldKey { DOWN, ELAPSED_LONG_PRESS, UP, CANCEL }
