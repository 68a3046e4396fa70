/*
 * Bottom-bar tabs in declaration order, each holding the Chinese title it displays.
 */
package com.echo.contact.ui

enum class EchoTab(val title: String) {
    COMMANDS("指令"),
    MEETINGS("会议"),
    ASSISTANT("超级助理"),
    REVIEW("回顾"),
    SETTINGS("设置"),
}
