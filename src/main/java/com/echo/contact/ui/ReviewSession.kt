package com.echo.contact.ui

/** 一场回顾：会话 id、工作区、开始时刻、消息、本场轮数和最后一轮的 id。*/
data class ReviewSession(
    val sessionId: String = "",
    val workspace: String = "",
    val startedAt: Long = 0L,
    val messages: List<ReviewMessage> = emptyList(),
    val rounds: Int = 0,
    val lastRoundId: Long = 0L,
)
