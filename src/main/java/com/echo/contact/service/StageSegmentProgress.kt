/*
 * Reports overall SyncProgress once a segment is confirmed, adding this draft's confirmed segments
 * to those of earlier drafts.
 */
package com.echo.contact.service

internal class StageSegmentProgress(
    private val draft: MeetingDraft,
    private val baseConfirmed: Int,
    private val totalAll: Int,
    private val onSegmentDone: (SyncProgress) -> Unit,
    private val drafts: List<MeetingDraft>,
) : (Int, Int) -> Unit {
    override fun invoke(seq: Int, confirmedInDraft: Int) {
        // confirmedInDraft is used as a seq bound, so every segment at or below it counts, the
        // same rule the byte-level reporter uses.
        val confirmedHere = draft.segments.count { it.seq <= confirmedInDraft }
        val confirmedAll = (baseConfirmed + confirmedHere).coerceIn(0, totalAll)
        onSegmentDone(SyncProgress(
            drafts = drafts.size, totalSegments = totalAll,
            confirmedSegments = confirmedAll,
            pendingSegments = (totalAll - confirmedAll).coerceAtLeast(0),
            currentSeq = seq, justConfirmed = 1,
        ))
    }
}
