/*
 * Names the three home card kinds, each with its display title.
 */
package com.echo.contact.ui

enum class HomeCardKind(val title: String) {
    COMMAND("指令"),
    MEETING("会议"),
    REVIEW("回顾"),
}
