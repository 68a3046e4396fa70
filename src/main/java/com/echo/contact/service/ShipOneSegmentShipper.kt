/*
 * Uploads one draft segment. It reports the segment's file size under persistLock, reads the whole
 * audio file into memory, builds an UploadRequest and maps the transport's SegmentOutcome onto a
 * SegmentShipOutcome with the same seq. It only reads the shared draft reference; settleAcceptedSegment
 * does the settling and takes the same lock.
 */
package com.echo.contact.service

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.io.readBytes
import kotlin.jvm.internal.Ref

/** [SegmentShipper] that reads the segment from disk, maps it to an [UploadRequest] and sends it via the [OfflineTransport]. */
class ShipOneSegmentShipper(
    private val store: MeetingDraftStore,
    private val cid: String,
    private val persistLock: Mutex,
    private val transport: OfflineTransport,
    private val startedAt: String,
    private val source: String,
    private val onSegment: ((Int, Long, Int) -> Unit)?,
    private val draft: Ref.ObjectRef<MeetingDraft>,
) : SegmentShipper {
    override suspend fun ship(seg: DraftSegment): SegmentShipOutcome {
        val file: File = store.audioFileOf(cid, seg)
        // A missing or unreadable file reports 0 bytes here instead of throwing; the read below
        // then decides the outcome.
        val total = runCatching { file.length() }.getOrDefault(0L)
        // 发送前先报一次进度：当前段号、段文件大小、已确认段数
        persistLock.withLock {
            onSegment?.invoke(
                seg.seq,
                /* gotBytes = */ total,
                /* acknowledged = */ draft.element.acknowledgedSegments,
            )
        }
        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            // A read error returns early as a non-retryable rejection, so no upload is attempted
            // for this seq.
            return SegmentShipOutcome.Failed(
                seg.seq, SyncFailure.REJECTED,
                "读不到第 ${seg.seq} 段的音频：${e.message}", retryable = false,
            )
        }
        val req = UploadRequest(
            clientId = cid, seq = seg.seq, startedAt = startedAt,
            source = source, wav = bytes, format = seg.format,
        )
        val out = transport.uploadSegment(req)
        return when (out) {
            is SegmentOutcome.Ok ->
                SegmentShipOutcome.Ok(seg.seq, out.serverMeetingId, out.serverCount)
            is SegmentOutcome.Failed ->
                SegmentShipOutcome.Failed(seg.seq, out.failure, out.note, out.retryable)
        }
    }
}
