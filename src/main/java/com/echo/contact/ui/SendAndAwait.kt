/*
 * Passes its arguments straight to model.awaitResult, with round given by name.
 */
package com.echo.contact.ui

/** 等待指令的执行结果。 */
internal suspend fun sendAndAwait(
    model: MainViewModel,
    trimmed: String,
    maxIdBefore: Int,
    round: Long
) {
    model.awaitResult(trimmed, maxIdBefore, roundId = round)
}
