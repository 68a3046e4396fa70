/*
 * Stores the heard text and marks the voice submit Accepted.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.VoiceCommandResponse

/** 更新状态到已提交。 */
internal class FinishRecordingAccepted(
    private val heard: String,
    private val response: VoiceCommandResponse
) : (SubmitState) -> SubmitState {

    /**
     * A null response message falls back to a fixed submitted text; reply, speech and error are
     * not touched here.
     */
    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            text = heard,
            phase = SubmitPhase.Accepted,
            message = response.message ?: "已提交"
        )
}
