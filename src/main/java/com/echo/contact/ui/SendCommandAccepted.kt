/*
 * Marks a text command Accepted with the response message or a fixed fallback; unlike the
 * command-record steps, it leaves id unchanged.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandResponse

/** 更新状态到已接收。 */
internal class SendCommandAccepted(
    private val body: CommandResponse
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = SubmitPhase.Accepted,
            message = body.message ?: "已提交"
        )
}
