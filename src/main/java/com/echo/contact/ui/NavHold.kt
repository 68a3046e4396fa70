/*
 * Advances the nav button hold gesture as a pure function: each key maps the current phase to a
 * fresh state whose actions hold only the side effects of that one transition. The helpers below
 * read the phase to give the recording scale and hint.
 */
package com.echo.contact.ui

/**
 * 纯函数导航钮联动状态机。
 * 约束：`PRESSED → DOWN` 为 no-op。
 * `RECORDING → ELAPSED_LONG_PRESS` 亦 no-op。
 */
fun navHold(state: NavHoldState, key: NavHoldKey): NavHoldState = when (state.phase) {
    NavHoldPhase.IDLE -> when (key) {
        NavHoldKey.DOWN -> NavHoldState(NavHoldPhase.PRESSED)
        NavHoldKey.UP, NavHoldKey.CANCEL -> NavHoldState(NavHoldPhase.IDLE)
        NavHoldKey.ELAPSED_LONG_PRESS -> NavHoldState(NavHoldPhase.IDLE) // 忽略
    }
    NavHoldPhase.PRESSED -> when (key) {
        NavHoldKey.ELAPSED_LONG_PRESS ->
            NavHoldState(NavHoldPhase.RECORDING, listOf(NavHoldAction.START_RECORDING))
        // A release before the long press elapses counts as a tap and switches tabs, while CANCEL
        // from PRESSED emits nothing.
        NavHoldKey.UP -> NavHoldState(NavHoldPhase.IDLE, listOf(NavHoldAction.SWITCH_TO_CENTER_TAB))
        NavHoldKey.CANCEL -> NavHoldState(NavHoldPhase.IDLE)
        NavHoldKey.DOWN -> NavHoldState(NavHoldPhase.PRESSED) // 重复 DOWN = 忽略
    }
    NavHoldPhase.RECORDING -> when (key) {
        NavHoldKey.UP -> NavHoldState(NavHoldPhase.IDLE, listOf(NavHoldAction.FINISH_AND_SEND))
        NavHoldKey.CANCEL -> NavHoldState(NavHoldPhase.IDLE, listOf(NavHoldAction.CANCEL_RECORDING))
        // Ignored keys still return an empty action list, so earlier actions are never emitted
        // twice.
        NavHoldKey.DOWN, NavHoldKey.ELAPSED_LONG_PRESS -> NavHoldState(NavHoldPhase.RECORDING) // 忽略
    }
}

/** 当前是否处于录音中。 */
fun navHoldRecording(state: NavHoldState): Boolean = state.phase == NavHoldPhase.RECORDING

/** 录音中按钮放大比例；未录音 1f。 */
fun navHoldScale(state: NavHoldState): Float =
    if (navHoldRecording(state)) NavHoldSpec.HOLD_SCALE else 1f

/** 录音中提示文案（"松手发送 · 上滑取消"）；未录音 null。 */
fun navHoldHint(state: NavHoldState): String? =
    if (navHoldRecording(state)) NavHoldSpec.HOLD_HINT else null
