/*
 * Lists the stages of one send, and SubmitState.active covers Sending, Accepted and Running.
 */
package com.echo.contact.ui

/** 一条发送所处的阶段。 */
enum class SubmitPhase {
    Idle,
    Sending,
    Accepted,
    Running,
    Done,
    Busy,
    Failed,
}
