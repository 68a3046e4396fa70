/*
 * Tracks a level meter's peak: each update clamps the level, starts a new hold when it reaches or
 * exceeds the shown value, and after the hold time lets the shown value fall linearly.
 */
package com.echo.contact.ui

/**
 * 峰值保持回落值：持住峰 [holdMs] 后每秒回落 [fallPerSecond]。
 * 纯状态（无 Compose）；时间由调用方传入。
 */
class PeakHold(
    private val holdMs: Long = PEAK_HOLD_MS,
    private val fallPerSecond: Float = PEAK_FALL_PER_SECOND,
) {
    private var peak: Float = 0f
    private var holdUntilMs: Long = 0L
    var value: Float = 0f
        private set

    /** 喂入当前音量 [level] 与当前时间 [nowMs] → 返回当前峰值保持值 [0,1]。 */
    fun update(level: Float, nowMs: Long): Float {
        val l = level.coerceIn(0f, 1f)
        if (l >= value) {
            peak = l
            holdUntilMs = nowMs + holdMs
        }
        // With defaults, a 0.8 peak at 1000 ms holds until 1800 ms, and at 2800 ms reads 0.8 − 0.3
        // = 0.5 unless the live level is higher.
        val fall = if (nowMs > holdUntilMs) fallPerSecond * (nowMs - holdUntilMs) / 1000f else 0f
        value = kotlin.math.max(l, peak - fall).coerceIn(0f, 1f)
        return value
    }

    /** 重置。 */
    fun reset() {
        peak = 0f
        holdUntilMs = 0L
        value = 0f
    }
}
