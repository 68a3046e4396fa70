/*
 * Smooths a level toward a target each time step is called, moving by a fraction k of the
 * remaining distance. k comes from attack, release or a 0.62 catch-up coefficient scaled by the
 * elapsed time, and the result is clamped so it never passes the target.
 */
package com.echo.contact.ui

import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 输入音量到 UI 波形幅度的包络：上升用 attack 系数，下落用 release 系数（按 100ms 一步计算）。
 *
 * 上升跨度超过 0.3 时改用更大的追赶系数，尽快跟上大幅跳变。
 */
class LevelEnvelope(
    private val attack: Float = LEVEL_ATTACK,
    private val release: Float = LEVEL_RELEASE,
) {
    /** 当前包络值，范围 0~1。 */
    var value: Float = 0f
        private set

    fun reset() {
        value = 0f
    }

    /**
     * 按 [dtMs] 推进一步；[dtMs] ≤ 0 时不变。
     */
    fun step(target: Float, dtMs: Float = LEVEL_TICK_MS): Float {
        val t = target.coerceIn(0f, 1f)
        // Long pauses are capped at two ticks, so 500ms moves the same as 200ms.
        val ticks = (dtMs / LEVEL_TICK_MS).coerceIn(0f, 2f)
        if (ticks <= 0f) return value

        // An equal target counts as rising, so the step leaves the value unchanged.
        val rising = t >= value
        val baseK =
            if (rising) {
                val gap = t - value
                // With value 0 and target 0.5 the gap is 0.5, so k is 0.62 and one 100ms step
                // gives 0.31.
                if (gap > LEVEL_ATTACK_FAST_GAP) LEVEL_ATTACK_FAST else attack
            } else {
                release
            }
        // 按 ticks 换算：k_eff = 1 − (1 − k)^ticks
        val k = 1f - (1f - baseK).pow(ticks)
        // 让 value 向 t 靠近，但不越过 t（防 overshoot）
        val next = value + (t - value) * k
        // Rounding in pow could otherwise step slightly past t.
        val clamped = if (rising) next.coerceAtMost(t) else next.coerceAtLeast(t)
        value = clamped.coerceIn(0f, 1f)
        return value
    }
}
