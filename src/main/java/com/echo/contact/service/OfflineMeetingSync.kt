/*
 * Resumes uploading meetings that were recorded on the phone while ECHO could not be reached.
 * `run` loads the pending drafts from the store and checks that ECHO answers and is not recording
 * someone else's meeting. It then passes each draft in turn to `syncOne`, which starts the
 * meeting, reports pauses, uploads the missing segments in parallel, reconciles the count and
 * stops the meeting. Each step saves the draft through the store, so a later round picks up where
 * this one ended. The first draft that does not finish ends the whole round. The `StateFlow` is
 * written only through `publish`, `publishNote` and `reset`; `run` never touches it.
 */
package com.echo.contact.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * 没网时录到手机的会议，等能连上 **并且 ECHO 也不在录别的会议** 时续传。
 *
 * **分段上传**：已经传过去的段留在服务端，下一次只接着传没传的。
 */
object OfflineMeetingSync {

    /**
     * Holds the shared sync state, which callers read through `state`; `run` returns its result
     * instead of writing it here.
     */
    private val _state = MutableStateFlow(OfflineSyncState())
    val state: StateFlow<OfflineSyncState> = _state.asStateFlow()

    /**
     * 跑一转：扫一遍待传的会议并续传。
     *
     * - [activeClientId]：正在录的那场的 clientId（没在录 null）。
     * - [reconcileAt]：收尾对账前拿这场草稿回调一次。
     * - [onlyClientId]：**只同步这一场**。
     */
    suspend fun run(
        transport: OfflineTransport,
        store: MeetingDraftStore,
        activeClientId: String? = null,
        onlyClientId: String? = null,
        manual: Boolean = false,
        force: Boolean = manual,
        scope: SyncScope = SyncScope.FINALIZE,
        concurrency: Int = 3,
        reconcileAt: ((MeetingDraft) -> Unit)? = null,
        /** 进度上报点。 */
        onProgress: ((SyncProgress) -> Unit)? = null,
        /** 单段确认上传。 */
        onSegmentDone: ((SyncProgress) -> Unit)? = null,
    ): OfflineSyncResult {
        var drafts = store.pending()
        // A null or blank `onlyClientId` keeps every pending draft.
        if (!onlyClientId.isNullOrBlank()) drafts = drafts.filter { it.clientId == onlyClientId }
        // With nothing to send, `run` returns `IDLE` before any network call.
        if (drafts.isEmpty()) return OfflineSyncResult(OfflinePhase.IDLE, manual = manual)

        // A null probe and a probe whose code `isReachable` rejects both end the round as
        // `UNREACHABLE`; the note carries the HTTP code and any non-blank detail.
        when (val reach = transport.reachable()) {
            null -> return offline(OfflinePhase.UNREACHABLE, drafts, manual,
                "探活没结果（超时/连不上）")
            else -> if (!isReachable(reach.code)) return offline(OfflinePhase.UNREACHABLE, drafts, manual,
                "ECHO 连不上（HTTP ${reach.code}" + (if (reach.detail.isBlank()) "" else "，${reach.detail}") + "）")
        }

        // 读不到会议状态 = 不算可达。
        val active = transport.activeMeeting()
            ?: return offline(OfflinePhase.UNREACHABLE, drafts, manual,
                "读不到 ECHO 的会议状态（不算可达）")
        // `meetingOwnership` compares ECHO's active meeting with the local drafts and with whether
        // the phone is recording now. If ECHO is recording a meeting that is not ours, `run`
        // returns `WAITING_MEETING_END` without starting anything.
        if (echoBusyElsewhere(active.recording, meetingOwnership(
                active.recording, active.source, active.clientId, active.meetingId,
                drafts.map { LocalDraftRef(it.clientId, it.serverMeetingId) },
                !activeClientId.isNullOrBlank(),
            ).isMine)) {
            return offline(OfflinePhase.WAITING_MEETING_END, drafts, manual,
                "ECHO 正在录另一场（" + active.note.ifBlank { "没给名字" } + "）：等它录完再传，不抢占")
        }

        // Running totals over the drafts handled so far; the counts are read from the draft that
        // `syncOne` returns, not from the stored snapshot.
        var confirmed = 0; var total = 0; var pending = 0
        var anyUploaded = false
        var anyStopped = false; var anyFinalized = false
        var roundSucceeded = 0; var roundFailed = 0
        var lastPauseNote = ""

        // 进度按全部待传会议的总段数算。
        val grandTotal = drafts.sumOf { it.segments.size }
        // Counts the confirmed segments of earlier drafts, so progress stays cumulative. For
        // example, if the first draft ended with 4 confirmed segments and the second reports done
        // = 2, the callback gets 6 out of `grandTotal`.
        var confirmedBefore = 0
        for (loadedDraft in drafts) {
            val base = confirmedBefore
            // Turns the per-draft `done` count into the cumulative figure and adds the draft's
            // 1-based position among all drafts.
            val progressCb: ((Int, Long, Int) -> Unit)? = onProgress?.let { cb ->
                StageByteProgress(loadedDraft, base, grandTotal, cb, drafts)
            }
            val segDoneCb: ((Int, Int) -> Unit)? = onSegmentDone?.let { cb ->
                StageSegmentProgress(loadedDraft, base, grandTotal, cb, drafts)
            }
            // The returned `manual` flag inside `st.result` is replaced below by this call's own
            // `manual`.
            val st = syncOne(transport, store, loadedDraft, force, scope, concurrency, reconcileAt,
                onSegment = progressCb, onSegmentOk = segDoneCb)
            // `syncOne` may return no draft; in that case the draft as loaded is used for the
            // totals.
            val draft = st.draft ?: loadedDraft
            confirmedBefore += draft.confirmedSegments
            anyUploaded = anyUploaded || draft.uploaded
            anyStopped = anyStopped || st.stopped
            anyFinalized = anyFinalized || st.finalized
            // A blank pause note does not clear an earlier one, so the latest non-blank note wins.
            lastPauseNote = st.pauseNote.ifBlank { lastPauseNote }
            roundSucceeded += st.roundSucceeded
            roundFailed += st.roundFailed
            confirmed += draft.confirmedSegments
            total += draft.segments.size
            pending += draft.pendingSegments

            // 这场没走到头——整轮就停在这（下一场不硬冲）。
            st.result?.let { r ->
                return r.copy(drafts = drafts.size, confirmedSegments = confirmed, totalSegments = total,
                    pendingSegments = pending,
                    roundSucceeded = roundSucceeded, roundFailed = roundFailed,
                    note = withPauseNote(withPauseNote(r.note, lastPauseNote), inferredEndNote(drafts)),
                    manual = manual)
            }
        }

        // 还在录、或既没收尾也没全部标已传——都别说"全好了"。
        val allFinal = !drafts.any { it.recording } &&
            (pending == 0 && anyFinalized || drafts.all { it.uploaded })
        // Picks the first matching reason, then appends the pause note and the inferred-end note,
        // each only if non-blank.
        val note = withPauseNote(withPauseNote(when {
            allFinal -> ""
            pending > 0 -> "还有 $pending 段没传完，留着下次接着传"
            drafts.any { it.recording } -> "这一场还在录：已经录到的段都在服务端了，收尾（开始转写）要等你按结束"
            else -> "段都传上去了，只差收尾（POST /api/meeting/stop）：还没开始转写"
        }, lastPauseNote), inferredEndNote(drafts))
        // Fills in the aggregate counts; `stopped` is reported only when every draft is final and
        // at least one stop succeeded.
        fun readTrail(r: OfflineSyncResult) = r.copy(drafts = drafts.size,
            confirmedSegments = confirmed, totalSegments = total, pendingSegments = pending,
            stopped = allFinal && anyStopped,
            roundSucceeded = roundSucceeded, roundFailed = roundFailed,
            note = note, manual = manual)
        return readTrail(OfflineSyncResult(
            if (allFinal) OfflinePhase.DONE else OfflinePhase.WAITING_UPLOAD))
    }

    /**
     * Builds an early-exit result whose counts are summed over all filtered drafts, since none of
     * them were touched.
     */
    private fun offline(phase: OfflinePhase, drafts: List<MeetingDraft>, manual: Boolean, note: String) =
        OfflineSyncResult(phase, drafts = drafts.size,
            totalSegments = drafts.sumOf { it.segments.size },
            pendingSegments = drafts.sumOf { it.pendingSegments },
            confirmedSegments = drafts.sumOf { it.confirmedSegments },
            note = note, manual = manual)

    /** 单场传送结果。[result] 非空 = 这场没走到头（整轮停在这，下一场不硬冲）。 */
    private data class StageResult(
        val draft: MeetingDraft?,
        val result: OfflineSyncResult?,
        val stopped: Boolean = false,
        val finalized: Boolean = false,
        /** 这场的暂停区间上报结论。 */
        val pauseNote: String = "",
        val roundSucceeded: Int = 0,
        val roundFailed: Int = 0,
    )

    /**
     * 一场会议的传送：start → 上报暂停区间 → 补传分片 → 对账 → stop → 标 uploaded。
     * **软失败一律停在能续传的状态、不标 uploaded**，下一轮接着来。
     */
    private suspend fun syncOne(
        transport: OfflineTransport,
        store: MeetingDraftStore,
        draft: MeetingDraft,
        force: Boolean,
        scope: SyncScope,
        concurrency: Int,
        reconcileAt: ((MeetingDraft) -> Unit)? = null,
        onSegment: ((Int, Long, Int) -> Unit)? = null,
        onSegmentOk: ((Int, Int) -> Unit)? = null,
    ): StageResult {
        // `d` is replaced step by step as the server id, pause note and confirmed segments change.
        // Finalizing happens only in the `FINALIZE` scope and only for drafts that are no longer
        // recording.
        var d = draft
        val finalize = scope == SyncScope.FINALIZE && !d.recording

        // 1) start。服务端给了新的 meeting_id 就记进草稿，供补传/stop 用。
        when (val s = transport.startMeeting(StartRequest(
            clientId = d.clientId, startedAt = d.startedAt, source = d.source,
            endedAt = d.endedAt, segments = d.segments.size,
            acknowledgedSegments = d.acknowledgedSegments, durationSeconds = d.durationSeconds,
            pauses = d.pauses,
        ))) {
            is StartOutcome.Ok -> {
                // A new positive meeting id is saved at once, so the uploads, the stop and any
                // later round use it.
                if (s.meetingId > 0 && s.meetingId != d.serverMeetingId) {
                    d = d.copy(serverMeetingId = s.meetingId)
                    store.save(d)
                }
            }
            is StartOutcome.Busy ->
                return StageResult(d, which(OfflinePhase.WAITING_MEETING_END, d, s.note, force))
            is StartOutcome.Failed ->
                return StageResult(d, which(
                    if (s.retryable) OfflinePhase.WAITING_UPLOAD else OfflinePhase.FAILED, d, s.note, force))
        }

        // 有暂停区间就上报。上报不成不挡补传，结论记进 pauseNote。
        var pauseNote = d.pauseNote
        if (d.pauses.isNotEmpty()) {
            // A thrown exception becomes a failed outcome, so reporting pauses can never abort the
            // segment upload.
            val outcome = try {
                transport.reportPauses(PauseRequest(clientId = d.clientId, pauses = d.pauses))
            } catch (e: Exception) {
                PauseOutcome.Failed(SyncFailure.UNREACHABLE, "上报暂停区间时抛了异常：" + e.javaClass.simpleName)
            }
            pauseNote = when (outcome) {
                is PauseOutcome.Ok -> ""
                is PauseOutcome.Unsupported -> outcome.note
                is PauseOutcome.Failed -> outcome.note
            }
            // The draft is saved only when the pause note actually changed.
            if (pauseNote != d.pauseNote) {
                d = d.copy(pauseNote = pauseNote)
                store.save(d)
            }
        }

        // 2) 补传分片。有一段音频文件不在手机里，就只传它前面的，免得顺序乱。
        var serverCount: Int? = null
        var roundSucceeded = 0; var roundFailed = 0
        var toSend = segmentsToUploadOf(d)
        // Finds the first segment to send whose audio file is missing and sends only the segments
        // before it. For example, with segments 3, 4 and 5 pending and 5's file gone, only 3 and 4
        // go out, and the check further down returns `FAILED` naming segment 5.
        val missing = toSend.firstOrNull { !store.audioFileOf(d.clientId, it).isFile }
        if (missing != null) toSend = toSend.filter { it.seq < missing.seq }
        if (toSend.isNotEmpty()) {
            // `d` is read and replaced by concurrent shippers and result handlers, so every access
            // goes through this lock.
            val persistLock = Mutex()
            val cid = d.clientId
            val startedAt = d.startedAt
            val source = d.source
            // The shipper and the settle step share the draft through this reference, under
            // persistLock.
            val shared = Ref.ObjectRef<MeetingDraft>().apply { element = d }
            val counted = Ref.ObjectRef<Int?>()
            // 传一段的音频，并报这一段的进度。
            val shipOne = ShipOneSegmentShipper(store, cid, persistLock, transport, startedAt, source, onSegment, shared)
            val round = SegmentUploadPlan.run(toSend, d.acknowledgedSegments, concurrency,
                shipper = shipOne,
                // 单段成功就落账（上锁，并发的段不互相覆盖）；服务端段数取最大的那个。
                onSucceeded = { ok, ack ->
                    settleAcceptedSegment(ok, ack, persistLock, store, cid, shared, onSegmentOk, counted)
                },
            )
            d = shared.element
            serverCount = counted.element
            roundSucceeded = round.succeeded; roundFailed = round.failed

            // On any failure the draft is saved with `uploaded = false` and the round ends here. A
            // missing `firstFailure` is treated as retryable.
            if (!round.allSucceeded) {
                store.save(d.copy(uploaded = false))
                val failure = round.firstFailure
                    ?: return StageResult(d, which(OfflinePhase.WAITING_UPLOAD, d, "这一轮一段都没传成（并发调度没起作用）", force),
                        roundSucceeded = roundSucceeded, roundFailed = roundFailed)
                // Tells the user where the next round resumes. For example, with 3 confirmed
                // segments and the first failure at segment 4, the note says segment 4 is next.
                val resume = if (d.confirmedSegments > 0)
                    "；已传过的 ${d.confirmedSegments} 段不会重传，下次从第 ${failure.seq} 段接着传" else
                    "；一段都还没传上去，下次从第 ${failure.seq} 段开始"
                val headInfo = "这一轮成功 ${round.succeeded} 段、失败 ${round.failed} 段" +
                    if (round.skippedSeqs.isNotEmpty()) "（还有 ${round.skippedSeqs.size} 段因为前面失败没发）" else ""
                val note = headInfo + "（第一处失败是第 ${failure.seq} 段）：${failure.note}" + resume
                // A retryable failure waits for the next upload round; otherwise the draft is
                // marked `FAILED`.
                val phase = if (failure.retryable) OfflinePhase.WAITING_UPLOAD else OfflinePhase.FAILED
                return StageResult(d, which(phase, d, note, force),
                    roundSucceeded = roundSucceeded, roundFailed = roundFailed)
            }
        }

        // Reached only after every segment before the missing one went up, or when there was
        // nothing to send before it.
        if (missing != null) {
            return StageResult(d, which(OfflinePhase.FAILED, d,
                "第 ${missing.seq} 段的音频不在手机里（${missing.file}）：先别传后面的，免得顺序乱", force),
                roundSucceeded = roundSucceeded, roundFailed = roundFailed)
        }

        // A null result lets `run` continue with the next draft, because the meeting is not
        // stopped here.
        if (!finalize) {
            // 只传到这：会议还在录（或不收尾），别 stop。
            return StageResult(d, null, pauseNote = pauseNote,
                roundSucceeded = roundSucceeded, roundFailed = roundFailed)
        }

        // 3) 对账 + stop（只收尾路径）。上传时没拿到服务端段数就再问一次。
        reconcileAt?.invoke(d)
        // Prefers the count reported during upload; otherwise it asks ECHO again. If that request
        // fails, `reconcile` gets null.
        val counted = serverCount
            ?: when (val c = transport.segmentCount(d.clientId, d.serverMeetingId)) {
                is CountOutcome.Ok -> c.count
                is CountOutcome.Failed -> null
            }
        val v = reconcile(d.segments.map { it.seq }, counted)
        // On a count mismatch the meeting is not stopped and the draft stays not uploaded.
        if (v is ReconcileVerdict.Mismatch) {
            store.save(d.copy(uploaded = false))
            return StageResult(d, which(OfflinePhase.FAILED, d, v.note, force),
                roundSucceeded = roundSucceeded, roundFailed = roundFailed)
        }

        d = d.copy(uploaded = false)
        // An exception from the stop request becomes a failed outcome, so the note can still say
        // that transcription has not started.
        val stop = try {
            transport.stopMeeting(StopRequest(clientId = d.clientId, meetingId = d.serverMeetingId))
        } catch (e: Exception) {
            StopOutcome.Failed(SyncFailure.UNREACHABLE,
                "收尾那个请求抛了异常：" + e.javaClass.simpleName + (e.message?.let { "（$it）" } ?: ""),
                true, true)
        }
        return when (stop) {
            is StopOutcome.Ok -> {
                // Marks the draft uploaded and saves it, and also refreshes `ActiveDraft` when it
                // holds this same meeting.
                val done = store.markUploaded(d)
                store.save(done)
                ActiveDraft.current?.takeIf { it.clientId == done.clientId }?.let { ActiveDraft.set(done) }
                StageResult(done, null, stopped = true, finalized = true, pauseNote = pauseNote,
                    roundSucceeded = roundSucceeded, roundFailed = roundFailed)
            }
            is StopOutcome.Failed -> {
                // The draft is saved as not uploaded. `finalized` is still true, so `run` counts
                // the attempt in `anyFinalized`.
                store.save(d)
                val note = if (stop.alreadyUploadedHint)
                    "音频都传上去了，只是收尾那一步（POST /api/meeting/stop）没成：${stop.note}；**还没有开始转写**，缓存留着，下次接着试"
                else
                    "补传的收尾（POST /api/meeting/stop）没成：${stop.note}；**还没有开始转写**，缓存留着，下次接着试"
                val phase = if (stop.retryable) OfflinePhase.WAITING_UPLOAD else OfflinePhase.FAILED
                StageResult(d, which(phase, d, withPauseNote(note, pauseNote), force),
                    finalized = true, pauseNote = pauseNote, roundSucceeded = roundSucceeded, roundFailed = roundFailed)
            }
        }
    }

    /** 把两段说明用 " · " 接起来，空的不接。 */
    internal fun withPauseNote(note: String, pauseNote: String): String =
        listOf(note, pauseNote).filter { it.isNotBlank() }.joinToString(" · ")

    /** 结束时间是推出来的会议有几场，就说一句。 */
    internal fun inferredEndNote(drafts: List<MeetingDraft>): String {
        // Counts the drafts whose end time was inferred rather than recorded; with none, the note
        // is empty.
        val n = drafts.count { it.endedAtInferred }
        return if (n == 0) "" else
            "有 $n 场是被进程打断的（结束时间按最后一段推的，不是当时按的结束；进程被杀时补不了尾，最后不足一段的缓冲可能没封存）"
    }

    /**
     * Builds a per-draft result. `run` later overwrites the counts and `manual` with round-wide
     * values.
     */
    private fun which(
        phase: OfflinePhase,
        d: MeetingDraft,
        note: String,
        manual: Boolean,
        stopped: Boolean = false,
    ) = OfflineSyncResult(phase, confirmedSegments = d.confirmedSegments, totalSegments = d.segments.size,
        pendingSegments = d.pendingSegments, stopped = stopped, note = note, manual = manual)

    fun publish(st: OfflineSyncState) {
        // Replaces the whole published state.
        _state.value = st
    }

    fun publishNote(note: String, nextAttemptAt: Long? = null) {
        // Keeps every other field and replaces only `note` and `nextAttemptAt`; passing null
        // clears the next attempt time.
        _state.value = _state.value.copy(note = note, nextAttemptAt = nextAttemptAt)
    }

    fun reset() {
        // Returns the state to its defaults.
        _state.value = OfflineSyncState()
    }
}
