/*
 * Works the same way as SyncProgressToState and is passed as the onSegmentDone callback. Every
 * update copies the counts and drafts, forces UPLOADING, refreshes the notification and
 * republishes.
 */
package com.echo.contact.service

internal object SegmentDoneToState : (SyncProgress) -> Unit {
    override fun invoke(p: SyncProgress) {
        MeetingMicService._state.value = MeetingMicService._state.value.copy(
            syncPending = p.pendingSegments,
            syncConfirmed = p.confirmedSegments,
            syncTotal = p.totalSegments,
            syncDrafts = p.drafts,
            syncPhase = OfflinePhase.UPLOADING,
        )
        MeetingMicService.notifyIfRunning()
        MeetingMicService.publishSyncProgress(p)
    }
}
