/*
 * Counts drafts awaiting upload; hasPending looks only at pendingSegments, not at drafts.
 */
package com.echo.contact.service

/** 待上传会议（草稿）概览 */
data class PendingSyncSummary(
    val drafts: Int = 0,
    val pendingSegments: Int = 0,
    val totalSegments: Int = 0,
    val earliestStartedAt: String = "",
    val recordingDrafts: Int = 0,
) {
    val hasPending: Boolean get() = pendingSegments > 0
}

/** Sums up the drafts that still need a sync; [drafts] may hold any drafts, it filters them itself. */
fun pendingSummaryOf(drafts: List<MeetingDraft>): PendingSyncSummary {
    val waiting = drafts.filter { it.needsSync() }
    return PendingSyncSummary(
        drafts = waiting.size,
        pendingSegments = waiting.sumOf { it.pendingSegments },
        totalSegments = waiting.sumOf { it.segments.size },
        earliestStartedAt = waiting.minOfOrNull { it.startedAt }.orEmpty(),
        recordingDrafts = waiting.count { it.recording },
    )
}
