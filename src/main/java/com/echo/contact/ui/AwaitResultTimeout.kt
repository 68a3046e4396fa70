/*
 * Ends a wait as Failed and clears reply and speak so no partial result stays on screen.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem
import kotlin.jvm.internal.Ref

/** 制作状态：超时。 */
internal class AwaitResultTimeout(
    private val seen: Ref.ObjectRef<CommandItem?>
) : (SubmitState) -> SubmitState {

    /**
     * seen is read at call time: a null element gives the no-record message, and any record gives
     * the other.
     */
    override fun invoke(state: SubmitState): SubmitState =
        state.copy(
            phase   = SubmitPhase.Failed,
            message = if (seen.element == null)
                "已提交，但一直没等到执行记录（点右上角刷新看看）"
            else
                "等了 330 秒还没结论（后端最长等 300 秒，稍后再刷新）",
            reply  = "",
            speak = "",
        )
}
