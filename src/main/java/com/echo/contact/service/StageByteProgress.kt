/*
 * Turns a per-segment byte callback into an overall SyncProgress. It adds this draft's segments
 * with seq up to ack to the count confirmed before this draft, clamps the sum to the total, and
 * reports it with the bytes sent.
 */
package com.echo.contact.service

/**
 * Byte-level progress for the segment being sent: counts this draft's segments
 * with seq <= [ack] as confirmed and reports the bytes of segment [seq].
 */
internal class StageByteProgress(
    private val draft: MeetingDraft,
    private val baseConfirmed: Int,
    private val totalAll: Int,
    private val onProgress: (SyncProgress) -> Unit,
    private val drafts: List<MeetingDraft>,
) : (Int, Long, Int) -> Unit {
    override fun invoke(seq: Int, bytesSent: Long, ack: Int) {
        val confirmedHere = draft.segments.count { it.seq <= ack }
        // Example: baseConfirmed 3, segments 1..4 and ack 2 give 5 confirmed; with totalAll 10,
        // pending becomes 5.
        val confirmedAll = (baseConfirmed + confirmedHere).coerceIn(0, totalAll)
        onProgress(SyncProgress(
            drafts = drafts.size, totalSegments = totalAll,
            confirmedSegments = confirmedAll,
            pendingSegments = (totalAll - confirmedAll).coerceAtLeast(0),
            currentSeq = seq,
            currentBytes = bytesSent,
        ))
    }
}
