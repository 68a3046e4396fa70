/*
 * Fails a voice submit with the note as both message and error, setting text to a fixed voice
 * placeholder; reply and speak stay.
 */
package com.echo.contact.ui

/** 以提示文字更新语音提交为失败。 */
internal class FinishRecordingHearNote(
    private val hearNote: String
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            text = "（语音）",
            phase = SubmitPhase.Failed,
            message = hearNote,
            error = hearNote
        )
}
