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
