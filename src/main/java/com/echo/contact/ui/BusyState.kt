/*
 * Enters Busy with the given text, clearing reply, error and speak so nothing from an earlier run
 * shows; heard and id are kept.
 */
package com.echo.contact.ui

/** 构造忙碌过渡状态。 */
internal class BusyState(
    private val text: String
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = SubmitPhase.Busy,
            message = text,
            reply = "",
            error = "",
            speak = ""
        )
}
