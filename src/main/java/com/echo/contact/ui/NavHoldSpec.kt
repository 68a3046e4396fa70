/*
 * Tuning constants for the hold gesture: long-press threshold, recording scale, glow alpha, hint
 * text and its offset.
 */
package com.echo.contact.ui

object NavHoldSpec {
    /** 长按阈值（毫秒）。 */
    const val LONG_PRESS_MS = 400L
    /** 录音中按钮放大比例。 */
    const val HOLD_SCALE = 1.18f
    /** 柔光 alpha。 */
    const val HOLD_GLOW_ALPHA = 0.3f
    /** 录音中提示文案（"松手发送 · 上滑取消"）。 */
    const val HOLD_HINT = "松手发送 · 上滑取消"
    /** 提示的偏移量（dp）。 */
    const val HINT_OFFSET_DP = 22f
}
