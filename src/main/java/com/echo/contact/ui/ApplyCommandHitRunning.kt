/*
 * Marks the state Running for a command record, keeping its id and setting a fixed progress
 * message; other fields stay unchanged.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

/** 更新状态到执行中。 */
internal class ApplyCommandHitRunning(
    private val hit: CommandItem,
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = SubmitPhase.Running,
            cmdId = hit.id,
            message = "正在执行…",
        )
}
