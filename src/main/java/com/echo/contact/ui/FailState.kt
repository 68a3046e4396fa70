/*
 * Ends in Failed with msg as both message and error, and clears reply and speech; heard and id are
 * kept.
 */
package com.echo.contact.ui

/** 构造失败终态。 */
internal class FailState(
    private val msg: String
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = SubmitPhase.Failed,
            message = msg,
            error = msg,
            reply = "",
            speak = ""
        )
}
