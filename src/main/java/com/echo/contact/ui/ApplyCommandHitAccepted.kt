/*
 * Sets phase Accepted with the record's id and a waiting message; reply, speech and error are left
 * unchanged.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

/** 更新状态到已接收。 */
internal class ApplyCommandHitAccepted(
    private val hit: CommandItem,
) : (SubmitState) -> SubmitState {

    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase = SubmitPhase.Accepted,
            cmdId = hit.id,
            message = "已发送，等待执行…",
        )
}
