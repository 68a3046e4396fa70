package com.echo.contact.service

import java.util.Locale

/**
 * 一场会话最后留下的盘尾（tail）判别 —— 纯小算术，无 Android 依赖。
 */
object TailFlush {

    /** 「很短」阈（秒）：有音频且短于此值即视为 VERY SHORT。 */
    const val VERY_SHORT_SECONDS: Double = 0.5

    /** 盘尾样本数是真音频（> 0）？ */
    fun hasAudio(samples: Int): Boolean = samples > 0

    /** 盘尾长度（秒）。样本数/采样率 都得正才算；否则 0。 */
    fun secondsOf(samples: Int, sampleRate: Int): Double =
        if (samples > 0 && sampleRate > 0) samples.toDouble() / sampleRate else 0.0

    /** VERY SHORT：有音频且 < [VERY_SHORT_SECONDS]。 */
    fun isVeryShort(samples: Int, sampleRate: Int): Boolean =
        hasAudio(samples) && secondsOf(samples, sampleRate) < VERY_SHORT_SECONDS

    /** 盘尾秒数一位小数文本（与 [secondsOf] 同源）。 */
    fun secondsText(samples: Int, sampleRate: Int): String =
        "%.1f".format(Locale.US, secondsOf(samples, sampleRate))
}
