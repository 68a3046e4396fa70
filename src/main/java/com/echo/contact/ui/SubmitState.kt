/*
 * Holds an immutable snapshot of one send round, which the round helpers replace wholesale instead
 * of mutating.
 */
package com.echo.contact.ui

/**
 * 一次发送的状态。
 * [roundId]：发送代次，用来判断结果是否还属于当前这一轮（见 [ownsRound]）。
 * [blocked]：本轮入口阻断的可见原因，空串表示没有阻断。
 */
data class SubmitState(
    val text: String = "",
    val phase: SubmitPhase = SubmitPhase.Idle,
    val message: String = "",
    val reply: String = "",
    val speak: String = "",
    val error: String = "",
    val cmdId: Int? = null,
    val startedAt: Long = 0L,
    val roundId: Long = 0L,
    val blocked: String = "",
) {
    /**
     * True while a send is in flight, so Idle, Done, Busy and Failed all count as inactive.
     */
    val active: Boolean
        get() = phase == SubmitPhase.Sending || phase == SubmitPhase.Accepted || phase == SubmitPhase.Running
}
