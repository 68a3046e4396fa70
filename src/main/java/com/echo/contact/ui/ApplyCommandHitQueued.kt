/*
 * Uses the same Accepted phase as the accepted step, so queued differs only in its message; id
 * comes from the record.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

/** 更新状态到排队中。 */
internal class ApplyCommandHitQueued(
    private val hit: CommandItem,
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = SubmitPhase.Accepted,
            cmdId = hit.id,
            message = "排队中…",
        )
}
