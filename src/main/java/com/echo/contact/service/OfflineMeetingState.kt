/*
 * Pure helpers that turn HTTP status codes and server message text into reachability, failure
 * kinds and yes/no checks, run an auto-retry backoff, choose which local segments still need
 * uploading, reconcile the local segment log against the server's count, and build status lines.
 * None of them keeps state: callers pass in counters, timestamps and the previous reachability,
 * then store the results. attemptsAfterReachableChange and shouldRetryNow both need the
 * reachability from before the current check. The upload path goes from segmentsToUpload to
 * acknowledgedAfterUpload for each confirmed segment, then to reconcile to judge the outcome.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

/**
 * Null and every code outside 200..299 count as unreachable, including 3xx redirects; for example
 * 204 is reachable and 302 is not.
 */
fun reachabilityOf(code: Int?): Reachability =
    if (code != null && code in 200..299) Reachability.REACHABLE else Reachability.UNREACHABLE

/** True only when [code] is a 2xx HTTP status. */
fun isReachable(code: Int?): Boolean = reachabilityOf(code) == Reachability.REACHABLE

/** ECHO reports a recording in progress while this phone is not recording locally. */
fun echoBusyElsewhere(echoRecording: Boolean, localRecording: Boolean): Boolean =
    echoRecording && !localRecording

/**
 * 409 and 503 both map to SERVER_BUSY, other 4xx codes to REJECTED and other 5xx codes to
 * SERVER_ERROR. Null, 1xx, 3xx and out-of-range codes map to UNREACHABLE. Only REJECTED is
 * excluded from retry by failureRetryable.
 */
fun failureOf(code: Int?): SyncFailure = when (code) {
    null -> SyncFailure.UNREACHABLE
    in 200..299 -> SyncFailure.UNREACHABLE // a 2xx here is not a failure code; treated as unreachable
    in 400..499 -> if (code == 409) SyncFailure.SERVER_BUSY else SyncFailure.REJECTED
    in 500..599 -> if (code == 503) SyncFailure.SERVER_BUSY else SyncFailure.SERVER_ERROR
    else -> SyncFailure.UNREACHABLE
}

/** Whether [f] should go through the backoff/retry path (everything but a hard rejection). */
fun failureRetryable(f: SyncFailure): Boolean = f != SyncFailure.REJECTED

/**
 * True when [code] is 404/405/501, or when [message] reads like the server does not know or
 * implement the requested endpoint.
 */
fun looksEndpointMissing(message: String, code: Int? = null): Boolean {
    // One of these codes decides the result by itself, so the message is read only for other codes
    // or for null.
    if (code == 404 || code == 405 || code == 501) return true
    val m = message.trim()
    // Matching is a case-sensitive substring search, which is why both capitalisations of "not
    // found" are listed; blank text never counts as a missing endpoint.
    if (m.isEmpty()) return false
    return m.contains("不支持的接口") ||
        m.contains("没有这个接口") ||
        m.contains("Not Found") ||
        m.contains("not found") ||
        m.contains("未实现") ||
        m.contains("not implemented")
}

/** True when [message] says there is no meeting or recording in progress on the server. */
fun looksAlreadyStopped(message: String): Boolean {
    val m = message.trim()
    return m.isNotEmpty() &&
        (m.contains("没有进行中的会议") ||
            m.contains("没有正在进行的会议") ||
            m.contains("当前没有会议") ||
            m.contains("未在录音") ||
            m.contains("没有在录音"))
}

/** True when [message] says the meeting is held by a different client id. */
fun looksClientIdMismatch(message: String): Boolean {
    val m = message.trim()
    return m.isNotEmpty() &&
        (m.contains("不是 clientId=") ||
            m.contains("正在录别的会") ||
            m.contains("会停掉别人的会议"))
}

/**
 * Auto-retry policy. Nothing is retried once [BackoffPolicy] gives up on [attempts]. Otherwise a
 * change from unreachable to reachable retries immediately; else the retry waits for [nextAtMs].
 */
fun shouldRetryNow(
    nowMs: Long,
    attempts: Int,
    nextAtMs: Long?,
    wasUnreachable: Boolean,
    reachable: Boolean,
): Boolean {
    // The attempt cap is checked first, so even a change back to reachable cannot restart retries
    // once BackoffPolicy has given up.
    if (!BackoffPolicy.shouldAutoRetry(attempts)) return false
    if (wasUnreachable && reachable) return true
    // A null nextAtMs means no retry is scheduled, so the retry runs now; with nowMs 5000 and
    // nextAtMs 6000 it waits.
    return nextAtMs == null || nowMs >= nextAtMs
}

/**
 * On reachability changing to reachable, the accumulated backoff is reset so retry is immediate.
 * [wasUnreachable] must be the state before the current check.
 */
fun attemptsAfterReachableChange(wasUnreachable: Boolean, reachable: Boolean, attempts: Int): Int =
    if (wasUnreachable && reachable) 0 else attempts

/** Suggested delay (ms) before auto-retry [attempt] — delegates to the shared [BackoffPolicy]. */
fun backoffDelayMs(attempt: Int): Long = BackoffPolicy.delayMs(attempt)

/** Backoff state on app open: no attempts made and no retry scheduled. */
fun backoffOnAppOpen(): AutoSyncBackoff = AutoSyncBackoff(0, null, false)

/** Sequences above the server's ack, in ascending order. */
fun segmentsToUpload(sequences: List<Int>, acknowledged: Int): List<Int> =
    sequences.filter { it > acknowledged }.sorted()

/** The same rule on a draft: its segments past the acknowledged mark, ascending. */
fun segmentsToUploadOf(draft: MeetingDraft): List<DraftSegment> =
    draft.segments.filter { it.seq > draft.acknowledgedSegments }.sortedBy { it.seq }

/** New ack after a server-confirmed upload — monotonic no matter what the server reports. */
fun acknowledgedAfterUpload(acknowledged: Int, seq: Int): Int = maxOf(acknowledged, seq)

/**
 * Compares the local segment log with the server's segment count. Only a gap-free local log whose
 * highest sequence equals the server count is a [ReconcileVerdict.Match]; anything else is a
 * [ReconcileVerdict.Mismatch] with a user-facing detail.
 */
fun reconcile(
    localSeqs: List<Int>,
    server: Int?,
): ReconcileVerdict {
    // Zero and negative sequences are dropped, and duplicates are kept. localCount is the highest
    // sequence, not the number of entries, so [1, 2, 3] gives 3.
    val mine = localSeqs.filter { it > 0 }.sorted()
    val localCount = mine.maxOrNull() ?: 0
    if (mine.isEmpty()) {
        // Passing -1 as the server count marks it as unknown in the verdict.
        return ReconcileVerdict.Mismatch(0, server ?: -1, "本地一段都没有，没什么可对账的")
    }
    if (server == null) {
        return ReconcileVerdict.Mismatch(
            localCount, -1,
            "服务端没回段数，没法对账（本地到第 $localCount 段）",
        )
    }
    // Every sequence between the lowest and the highest local one must be present.
    val missing = ((mine.first()..localCount).filter { it !in mine })
    if (missing.isNotEmpty()) {
        return ReconcileVerdict.Mismatch(
            localCount, server,
            "本地清单里缺了第 ${missing.joinToString("、")} 段（清单可能被截断过）：缓存没删，别当已上传",
        )
    }
    // Local [1, 2, 3] with a server count of 3 matches; a count of 2 gives a note that one segment
    // is short, and 5 gives a note that two are extra.
    if (server == localCount) return ReconcileVerdict.Match(localCount)
    val note = if (server < localCount) {
        "服务端只认下 $server 段，本地传到第 $localCount 段（少 ${localCount - server} 段，缓存**没删**，下次接着传）"
    } else {
        "服务端那边有 $server 段，本地只到第 $localCount 段（多 ${server - localCount} 段：可能同一段被存了两遍；缓存没删）"
    }
    return ReconcileVerdict.Mismatch(localCount, server, note)
}

/** Progress from the current meeting's own counters: (confirmed, total) segments. */
fun draftProgress(draft: MeetingDraft): Pair<Int, Int> =
    draft.confirmedSegments to draft.segments.size

/** Human-readable status line for the current offline sync phase. */
fun offlineStatusLine(st: OfflineSyncState): String = when (st.phase) {
    // IDLE shows an empty line.
    OfflinePhase.IDLE -> ""
    OfflinePhase.RECORDING_LOCAL -> buildString {
        append("本机录音中 · 已缓存 ")
        // Falls back to pendingSegments while totalSegments is still zero.
        append(if (st.totalSegments > 0) st.totalSegments else st.pendingSegments)
        append(" 段")
        if (st.confirmedSegments > 0) append("（已传 ${st.confirmedSegments} 段）")
        if (st.pendingSegments > 0) append(" · ${st.pendingSegments} 段还没传")
        if (st.note.isNotBlank()) append(" · ${st.note}")
    }
    OfflinePhase.WAITING_MEETING_END ->
        "ECHO 正在录另一场 · 已缓存 ${st.pendingSegments} 段 · 等这场录完再传（不抢占）"
    // These three phases share one layout and differ only in the opening phrase; a blank note is
    // replaced by a default closing phrase.
    OfflinePhase.WAITING_UPLOAD, OfflinePhase.UNREACHABLE, OfflinePhase.FAILED -> buildString {
        append(when (st.phase) {
            OfflinePhase.WAITING_UPLOAD -> "录音已存在本机"
            OfflinePhase.UNREACHABLE -> "ECHO 连不上"
            else -> "补传没成功"
        })
        append(" · 已缓存 ${st.pendingSegments} 段")
        if (st.confirmedSegments > 0) append("（已传 ${st.confirmedSegments} 段）")
        append(" · ")
        append(st.note.ifBlank { "等联网上传" })
    }
    OfflinePhase.UPLOADING -> buildString {
        // manual chooses between the manual-sync wording and the auto-resend wording.
        append(if (st.manual) "正在同步…" else "正在自动补传…")
        append(" · 已传 ${st.confirmedSegments}/${st.totalSegments} 段")
        if (st.note.isNotBlank()) append(" · ${st.note}")
    }
    OfflinePhase.DONE -> buildString {
        // stopped picks the wording for a finished, transcribing meeting; otherwise the line says
        // the upload matched but the server's final confirmation has not arrived.
        if (st.stopped) append("录音已补传并开始转写（${st.totalSegments} 段）")
        else append("录音已上传并核对一致（${st.totalSegments} 段）· 还没收到服务端的收尾确认")
        val r = st.retentionNote
        append(" · 手机上的副本还留着，")
        // A blank retentionNote is replaced by a default sentence about the retention policy.
        append(if (r.isBlank()) "按保留策略到期后才会清" else r)
        if (st.note.isNotBlank()) append(" · ${st.note}")
    }
}

/**
 * Note that segment [seq] was recorded as WAV instead of FLAC, with [reason] (or a default
 * reason when blank). Returns an empty string for FLAC segments.
 */
fun segmentFormatNote(
    seq: Int, format: SegmentFormat, reason: String, wavSegments: Int,
): String {
    // The empty string for FLAC lets callers skip the note altogether.
    if (format == SegmentFormat.FLAC) return ""
    val why = reason.ifBlank { "FLAC 编码器不可用" }
    return buildString {
        append("第 ").append(seq).append(" 段用 WAV（").append(why).append("）")
        // The running count is added only when wavSegments is above 1; for example 3 adds it and 1
        // does not.
        if (wavSegments > 1) append(" · 本场已有 ").append(wavSegments).append(" 段用 WAV")
    }
}
