/*
 * A function object that applies next and then always blanks text, so the input box ends empty
 * whatever next returns.
 */
package com.echo.contact.ui

/**
 * 写一轮后的状态变换:先按 [next] 更新状态,再清掉输入框。
 */
internal class WriteRoundTransform(private val next: (SubmitState) -> SubmitState) :
    (SubmitState) -> SubmitState {
    override fun invoke(state: SubmitState): SubmitState {
        return next(state).copy(
            text = "" // 输入框清空
        )
    }
}
