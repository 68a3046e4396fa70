/*
 * Turns one press on the center nav button into a tap or a hold-to-record, using NavHoldMachine.
 * Each pointer stage is sent to the machine, and the actions it returns choose which single
 * callback runs at the end.
 */
package com.echo.contact.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.centerNavGesture(
    machine: NavHoldMachine,
    onHoldStart: () -> Boolean,
    onHoldRelease: () -> Unit,
    onHoldCancel: () -> Unit,
    click: () -> Unit,
) {
    // requireUnconsumed = false accepts a press that something else already consumed. Consuming it
    // keeps other handlers from also reacting.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    machine.dispatch(NavHoldKey.DOWN)

    // 在 400ms 内等抬起或取消。结果包一层 Result：整体为 null 表示超时还没松手，
    // 包着 null 表示超时内手势被取消。
    val quickUp = withTimeoutOrNull(400L) {
        Result.success(waitForUpOrCancellation())
    }
    val action = if (quickUp != null) {
        val upEarly = quickUp.getOrNull()
        upEarly?.consume()
        machine.dispatch(if (upEarly != null) NavHoldKey.UP else NavHoldKey.CANCEL)
    } else {
        // 400ms 到了 → 启录音
        val started = machine.dispatch(NavHoldKey.ELAPSED_LONG_PRESS)
        if (started.contains(NavHoldAction.START_RECORDING)) {
            // If onHoldStart refuses, the machine is abandoned and the rest of the gesture is
            // swallowed with no actions, so no callback fires.
            if (!onHoldStart()) {
                machine.abandon()
                waitForUpOrCancellation()
                emptyList()
            } else {
                val release = waitForUpOrCancellation()
                machine.dispatch(if (release != null) NavHoldKey.UP else NavHoldKey.CANCEL)
            }
        } else {
            machine.abandon()
            waitForUpOrCancellation()
            emptyList()
        }
    }

    when {
        action.contains(NavHoldAction.SWITCH_TO_CENTER_TAB) -> click()
        action.contains(NavHoldAction.FINISH_AND_SEND) -> onHoldRelease()
        action.contains(NavHoldAction.CANCEL_RECORDING) -> onHoldCancel()
    }
}
