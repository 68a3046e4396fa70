/*
 * Sync progress callback. It copies the segment counts and drafts from each SyncProgress into the
 * mic service state and forces the UPLOADING phase. It then updates the notification and
 * republishes the progress.
 */
package com.echo.contact.service

internal object RunOfflineSyncProgressA : (SyncProgress) -> Unit {
    override fun invoke(p: SyncProgress) {
        MeetingMicService._state.value = MeetingMicService._state.value.copy(
            pendingSegments = p.pendingSegments,
            confirmedSegments = p.confirmedSegments,
            totalSegments = p.totalSegments,
            drafts = p.drafts,
            phase = OfflinePhase.UPLOADING,
        )
        MeetingMicService.notifyIfRunning()
        MeetingMicService.publishSyncProgress(p)
    }
}
