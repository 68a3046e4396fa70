/*
 * Moves the state to Failed or Done from a command record, copying id, reply, speak and error
 * with nulls turned into empty strings.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem
import com.echo.contact.service.SpeakPlan

/** 更新状态到指定的最终终止状态。 */
internal class ApplyCommandHitFinal(
    private val failed: Boolean,
    private val hit: CommandItem,
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = if (failed) SubmitPhase.Failed else SubmitPhase.Done,
            cmdId = hit.id,
            reply = hit.reply.orEmpty(),
            speak = SpeakPlan.decide(hit).orEmpty(),
            error = hit.error.orEmpty(),
            message = when {
                // A blank or null error falls back to a fixed text; on success durationMs (0 if
                // null) shows in seconds, e.g. 1234 gives 1.2.
                failed -> hit.error?.takeUnless(String::isBlank) ?: "执行失败"
                else -> "耗时 ${"%.1f".format((hit.durationMs ?: 0) / 1000.0)} 秒"
            },
        )
}
