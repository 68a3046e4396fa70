/*
 * Sync progress callback. It copies the segment counts and drafts from each SyncProgress into the
 * mic service state and forces the UPLOADING phase. It then updates the notification and
 * republishes the progress.
 */
package com.echo.contact.service

internal object SyncProgressToState : (SyncProgress) -> Unit {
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
