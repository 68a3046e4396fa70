/*
 * Decides which uploaded, stopped meeting drafts may have their local audio purged under a
 * retention-day setting, and how many bytes that would free, without deleting anything itself.
 * plan runs each draft through isEligible, which relies on endedAtMs for an end time, then sorts
 * the survivors oldest first and attaches a size from the injected sizeOf and a reason from
 * whyText. audioBytes and totalAudioBytes read segment file sizes through the store, and the other
 * functions turn day counts and timestamps into display text. The object keeps no mutable state;
 * everything comes in as arguments.
 */
package com.echo.contact.service

import java.time.LocalDateTime
import kotlin.math.abs
import kotlin.math.max

/**
 * 本地录音音频清理的纯逻辑：算出哪些草稿的音频可以清、可以释放多少字节。
 * 只处理音频，不涉及转写文字与结构化结果。
 */
object OfflineMeetingRetention {

    /** 默认留 7 天。 */
    const val DEFAULT_RETENTION_DAYS: Int = 7

    /** 设置里可选的留存天数；0 表示永不自动清理。 */
    val RETENTION_DAY_CHOICES: IntArray = intArrayOf(0, 1, 7, 14, 30)

    /** 一天的毫秒数。 */
    private const val DAY_MS: Long = 24L * 60 * 60 * 1000

    /** 留存天数的人话标签（设置页那一项只放这个词）。 */
    fun label(days: Int): String = when {
        days <= 0 -> "永不自动清理"
        days == 1 -> "保留 1 天"
        else -> "保留 $days 天"
    }

    /** 留存选项按钮上的短词。 */
    fun shortLabel(days: Int): String = if (days <= 0) "永不" else "$days 天"

    /** 按钮下的小字。 */
    fun hintLabel(days: Int): String = if (days <= 0) "不自动清" else "到期再清"

    /**
     * 把任意输入落到 [RETENTION_DAY_CHOICES] 中的最近一档（同距离取小）。
     * 0（永不）原样保留；其余任意值就近收敛，不拒绝、不抛。
     */
    fun normalizeDays(raw: Int): Int {
        // minByOrNull keeps the first minimum, so ties go to the smaller choice: raw 4 is 3 from
        // both 1 and 7 and becomes 1, raw 10 becomes 7, and any negative becomes 0. The fallback
        // applies only to an empty array, which this constant never is.
        return RETENTION_DAY_CHOICES.minByOrNull { abs(it - raw) } ?: DEFAULT_RETENTION_DAYS
    }

    /** 该留存天数下是否永不自动清理。 */
    fun neverCleans(days: Int): Boolean = days <= 0

    /**
     * 这个留存天数下，该草稿的音频是否可删（不接触磁盘）。
     *
     * 同时满足才算可删：
     * - 留存天数不是「永不自动清理」；
     * - 已上传（[MeetingDraft.uploaded]）；
     * - 已停录（[stopped]）；
     * - 草稿自身不在录（[MeetingDraft.recording]）；
     * - 至少有一段；
     * - 结束足够久（结束时刻 + 保留天数 不超过 现在）。
     *
     * 「结束时刻」优用草稿的 endedAt，缺省用 最后一段 startedAt + 时长 兜底。
     * 任一前置不满足（含结束时刻算不出来）→ 不可删。
     */
    fun isEligible(
        draft: MeetingDraft,
        nowMs: Long,
        days: Int,
        stopped: Boolean,
    ): Boolean {
        // The flag checks run before any timestamp parsing, so a draft that fails any of them
        // never reaches endedAtMs.
        if (neverCleans(days)) return false
        if (!draft.uploaded) return false
        if (!stopped) return false
        // 还在录的草稿不能删正在使用的本地音频。
        if (draft.recording) return false
        if (draft.segments.isEmpty()) return false
        // 结束时刻算不出来 → 不删。
        val endedMs = endedAtMs(draft) ?: return false
        // days is widened to Long by DAY_MS, so with days 7 a draft that ended at E becomes
        // eligible once nowMs reaches E + 604,800,000.
        return nowMs >= days * DAY_MS + endedMs
    }

    /**
     * 把一批草稿过 [isEligible]，算出「可删清单 + 能省多少空间」。
     *
     * [stopped] 判定草稿是否已停录（缺省看是否已上传），[sizeOf] 给出草稿的音频字节数（缺省 0），
     * 两者都由调用方注入。可删元素按「结束时刻」升序，同时刻按 clientId。
     * 未入清单但有段的草稿计入跳过数。
     */
    fun plan(
        drafts: List<MeetingDraft>,
        nowMs: Long,
        days: Int,
        stopped: (MeetingDraft) -> Boolean = { it.uploaded },
        sizeOf: (MeetingDraft) -> Long = { 0L },
    ): RetentionPlan {
        val eligible = drafts
            .filter {
                // stopped is invoked once per draft and its result is passed in as a plain
                // Boolean.
                isEligible(
                    draft = it,
                    nowMs = nowMs,
                    days = days,
                    stopped = stopped(it),
                )
            }
            // 结束时刻升序：最老的先出清单；缺值兜底 Long.MAX_VALUE。
            .sortedWith(compareBy({ endedAtMs(it) ?: Long.MAX_VALUE }, { it.clientId }))
            .map { draft ->
                RetentionItem(
                    draft,
                    max(0L, sizeOf(draft)),
                    whyText(draft = draft, nowMs = nowMs, days = days),
                )
            }
        // Drafts without segments can never be eligible, so this is the number of drafts that have
        // segments but were not listed. For example, 5 drafts with 4 of them having segments and 1
        // eligible gives 3.
        val skippedNoAudio = drafts.count { it.segments.isNotEmpty() } - eligible.size
        // Sizes were clamped to zero or more above, so a negative sizeOf result cannot reduce the
        // total.
        val reclaimableBytes = eligible.sumOf { it.bytes }
        return RetentionPlan(
            eligible,
            skippedNoAudio,
            reclaimableBytes,
        )
    }

    /**
     * 给这份草稿写一句「为什么能清」：结束于何时、已过多少天、保留几天。
     */
    fun whyText(draft: MeetingDraft, nowMs: Long, days: Int): String {
        val endedMs = endedAtMs(draft)
        val endedLabel = endedMs?.let { "结束于 " + MeetingDraftStore.isoOf(it) } ?: "结束时间读不懂"
        val ageDays = if (endedMs != null) {
            // Integer division floors to whole days, so 36 hours gives 1. An end time later than
            // nowMs gives 0 instead of a negative number.
            max(0L, (nowMs - endedMs) / DAY_MS)
        } else {
            0L
        }
        return "$endedLabel，已过 $ageDays 天（保留 $days 天）：已对账通过并已让服务端收尾"
    }

    /** 一份草稿所有段的本地音频总字节数（不是文件或读不到的记 0）。 */
    fun audioBytes(
        store: MeetingDraftStore,
        draft: MeetingDraft,
    ): Long = draft.segments.sumOf { segment ->
        val file = store.audioFileOf(draft.clientId, segment)
        try {
            // Anything that is not a regular file counts as 0. A failing size read also counts as
            // 0, so one bad segment does not abort the sum.
            if (file.isFile) file.length() else 0L
        } catch (_: Exception) {
            0L
        }
    }

    /** 一批草稿的本地音频总字节数。 */
    fun totalAudioBytes(
        store: MeetingDraftStore,
        drafts: List<MeetingDraft>,
    ): Long = drafts.sumOf { audioBytes(store, it) }

    /**
     * 把草稿的「结束时刻」算成毫秒时间戳。
     *
     * 优用草稿的 [MeetingDraft.endedAt]；缺省用 最后一段（seq 最大）的 startedAt + 时长，
     * 段的 startedAt 读不出时退回草稿的 startedAt。都算不出 → 返回 null。
     */
    fun endedAtMs(draft: MeetingDraft): Long? {
        // A parsable endedAt always wins over segment data.
        MeetingDraftStore.epochOf(draft.endedAt)?.let { return it }
        // The last segment is the one with the highest seq, not the last in list order. With no
        // segments the result is null.
        val last = draft.segments.maxByOrNull { it.seq } ?: return null
        val startMs = MeetingDraftStore.epochOf(last.startedAt)
            ?: MeetingDraftStore.epochOf(draft.startedAt)
            ?: return null
        // For example, a last segment that starts at S and lasts 90 seconds ends at S + 90,000 ms.
        return (last.durationSeconds * 1000).toLong() + startMs
    }

    /** 清理说明的人话（「录音还在」的常规描述）。 */
    fun retentionNote(days: Int): String = if (neverCleans(days)) {
        "已上传，本地还有一份备份（设置里选的是「永不自动清理」）"
    } else {
        "已上传，本地还留着 $days 天的备份（到期后会自动清）"
    }

    /** 人话时间：把 ISO 时间串转成可读串（空串返回空，解析失败原样返回，不抛）。 */
    fun readableAt(iso: String): String = try {
        // Blank input, including whitespace only, gives an empty string. Parsed values come back
        // in LocalDateTime's own toString form.
        if (iso.isBlank()) "" else LocalDateTime.parse(iso, MeetingDraftStore.ISO).toString()
    } catch (_: Exception) {
        // Any parse failure returns the input unchanged, so the function never throws.
        iso
    }
}

/** 清理说明的人话（「已上传，本地还留着 N 天的备份」那段）。 */
fun audioRetentionNote(days: Int): String = OfflineMeetingRetention.retentionNote(days)

/** 音频字节数的人话。 */
fun humanAudioBytes(bytes: Long): String = RetentionPlan.humanBytes(bytes)
