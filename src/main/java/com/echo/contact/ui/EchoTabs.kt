/*
 * Sets the tab list, the starting tab and the assistant entries whose order the home cards follow.
 */
package com.echo.contact.ui

val ECHO_TABS: List<EchoTab> = EchoTab.values().toList()

val START_TAB: EchoTab = EchoTab.ASSISTANT

val ASSISTANT_ENTRIES: List<AssistantEntry> = listOf(
    AssistantEntry(EchoTab.COMMANDS, "指令", "说一句或打字，看这一轮的结果"),
    AssistantEntry(EchoTab.MEETINGS, "会议", "用这台手机录音，结束后转写"),
    AssistantEntry(EchoTab.REVIEW, "回顾", "口述今天，念当天的播报"),
)
