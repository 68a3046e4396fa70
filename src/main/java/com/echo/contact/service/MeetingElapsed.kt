/*
 * Measures elapsed seconds from a stored start instant against an injectable millisecond clock.
 */
package com.echo.contact.service

import kotlin.math.max

/**
 * 一场会议的已录时长：记下开始时刻，按 [clock] 算差。
 *
 * 时钟由调用方注入 [clock]（默认 `System.currentTimeMillis()`，单位 ms）。未 [start] 时 [tick] 返回 0。
 */
class MeetingElapsed(private val clock: () -> Long = { System.currentTimeMillis() }) {

    // Null until start, which can be called again to reset it.
    private var startedMs: Long? = null

    /** 记下开始时刻。*/
    fun start(atMs: Long = clock()) { startedMs = atMs }

    /** 自开始起经过的秒数（不小于 0）；未开始 → 0。 */
    fun tick(nowMs: Long = clock()): Double =
        startedMs?.let { max(0.0, (nowMs - it) / 1000.0) } ?: 0.0
}
