package com.echo.contact.ui

/** 导航钮联动状态机的三个阶段，由纯函数 [navHold] 推进。 */
enum class NavHoldPhase { IDLE, PRESSED, RECORDING }
