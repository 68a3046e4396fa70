/*
 * Pure clamp-and-check logic for stepping through a meeting's numbered segments. next and prev
 * keep the result inside 1..total, so next(3, 3) = 3 and prev(1, 3) = 1, and both return 0 when
 * total is 0 or less.
 */
package com.echo.contact.audio

/**
 * 见面会议分段播放的纯逻辑。录音会议被切成 N 段（段号从 1 起）；
 * 「上一段 / 下一段」靠它判断该往哪挪、段号是否还在范围里。
 *
 * 纯函数、无 Android 依赖。
 * @param seg 当前段号（从 1 起）
 * @param total 分段总数；0 表示这场会议压根没有可放的分段
 */
object MeetingAudio {

    /** seg 是否落在 1..total 的合法范围里。 */
    fun valid(seg: Int, total: Int): Boolean = total > 0 && seg in 1..total

    /** 点「下一段」后该去的段号：到尽头就停在最后一段（不越界）。 */
    fun next(seg: Int, total: Int): Int = if (total <= 0) 0 else (seg + 1).coerceAtMost(total)

    /** 点「上一段」后该去的段号：到头就停在第一段（不越界）。 */
    fun prev(seg: Int, total: Int): Int = if (total <= 0) 0 else (seg - 1).coerceAtLeast(1)

    /** UI 用的进度文案：「第 x/N 段」；没分段或段号越界给出可读的提示。 */
    fun label(seg: Int, total: Int): String = when {
        total <= 0 -> "这场会议没有可播放的分段"
        // This branch is reached when total is positive but seg is 0, negative or above total; for
        // example seg 5 with total 3.
        !valid(seg, total) -> "第 $seg 段超出范围（共 $total 段）"
        else -> "第 $seg/$total 段"
    }

    /** 播放用缓存文件名（.wav），带上 mid+段号。 */
    fun cacheName(mid: Int, seg: Int): String = "meeting-$mid-seg$seg.wav"
}
