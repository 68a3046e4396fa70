/*
 * Shuts a recording down in order: stop capture, seal the last PCM tail, finish the session,
 * publish the final state, run the finishing upload pass, then leave the foreground and stop the
 * service. The final state is written only if the given session is still current. The upload pass
 * runs inside guard when shouldEnterSyncForeground allows it and directly otherwise.
 */
package com.echo.contact.service

import android.util.Log
import com.echo.contact.data.PairStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 停掉录音协程，封最后一段尾巴并收尾会话，更新状态后跑收尾补传，
 * 最后撤前台并关掉服务。
 */
internal suspend fun MeetingMicService.stopEverythingWork(outer: Job?, session: MeetingRecordSession?, tail: PcmBuffer?) {
    // Waits for capture to end so the tail buffer gets no more samples before it is read.
    outer?.cancelAndJoin()   // 停采集
    awaitSealQueueIdle()
    // 封最后一段尾巴。
    val tailPcm = tail?.toShortArray() ?: ShortArray(0)
    val tailOutcome = sealFinalTail(session, tailPcm, sampleRate = 16_000)
    tailOutcome.seal?.let { publishSeal(it, isTail = true) }
    if (tailOutcome.note.isNotBlank()) Log.i("MeetingMic", tailOutcome.note)
    if (tailOutcome.error.isNotBlank()) Log.e("MeetingMic", tailOutcome.error)
    // The identity check keeps a newer capture buffer from being cleared.
    if (captureTail === tail) captureTail = null
    // A throwing finish yields a null draft, counted as zero segments.
    val draft = runCatching { session?.finish() }.getOrNull()
    val ending = draft?.segments?.size ?: 0
    val tailNote = tailStopNote(tailOutcome, ending, session != null)
    val current = MeetingMicService._state.value
    // 无段回 IDLE；草稿未上传则待补传；否则沿用当前同步阶段。
    val phase = when {
        ending == 0 -> OfflinePhase.IDLE
        draft != null && !draft.uploaded -> OfflinePhase.WAITING_UPLOAD
        else -> MeetingMicService._state.value.syncPhase
    }
    val pendingCount = when {
        ending == 0 -> 0
        draft != null -> draft.pendingSegments
        else -> MeetingMicService._state.value.syncPending
    }
    // With zero segments the status is empty; otherwise, for example an unuploaded draft of 5
    // segments, the line is built from WAITING_UPLOAD, its pending and confirmed counts and total
    // 5.
    val statusLine = if (ending == 0) {
        ""
    } else {
        offlineStatusLine(
            OfflineSyncState(
                phase = if (draft != null && !draft.uploaded) OfflinePhase.WAITING_UPLOAD else MeetingMicService._state.value.syncPhase,
                pendingSegments = draft?.pendingSegments ?: 0,
                confirmedSegments = draft?.confirmedSegments ?: 0,
                totalSegments = ending,
                note = "录完了，正在补齐剩下的段并让 ECHO 收尾",
            )
        )
    }
    val s = current.copy(
        active = false,
        paused = false,
        level = 0f,
        stopNote = tailNote,
        syncPhase = phase,
        syncNote = statusLine,
        syncPending = pendingCount,
    )
    if (this.session === session) {
        // 会话仍是当前会话时才提交状态。
        MeetingMicService._state.value = s
        this.session = null
        notifyState()
    }
    val pendingNow = runCatching { draftStore.pending() }.getOrElse { emptyList() }
    // Any exception becomes Ran, so the busy note is skipped and the service still stops.
    val rr: RetryOutcome? = try {
        if (shouldEnterSyncForeground(pendingNow.size, PairStore.isPaired(this)))
            syncForeground.guard(
                totalSegments = pendingNow.sumOf { it.segments.size },
                totalBytes = MeetingMicService.pendingBytesOf(draftStore, pendingNow),
                block = {
                    withTimeoutOrNull(MeetingMicService.FINALIZE_WAIT_MS) { MeetingMicService.runOfflineSync(this@stopEverythingWork, draftStore) }
                },
                endOf = { syncEndOf(it ?: RetryOutcome.Ran) },
            )
        else
            withTimeoutOrNull(MeetingMicService.FINALIZE_WAIT_MS) { MeetingMicService.runOfflineSync(this@stopEverythingWork, draftStore) }
    } catch (_: Throwable) { RetryOutcome.Ran }
    // 收尾那轮补传因忙被跳过时，告知还剩多少段。
    if (rr == RetryOutcome.SkippedBusy) {
        // Counts come from the session's current draft, falling back to 0 without a session.
        val note = stopRetryNote(RetryOutcome.SkippedBusy, session?.draft?.pendingSegments ?: 0)
        if (note.isNotBlank()) {
            MeetingMicService._state.value = MeetingMicService._state.value.copy(syncNote = note)
            notifyState()
        }
    }
    // Runs on every path, including a failed upload pass.
    stopForegroundCompat()
    stopSelf()
}
