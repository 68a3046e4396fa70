/*
 * Works the same way as RunOfflineSyncProgressA and is passed as the onUpdate callback. Every
 * update copies the counts and drafts, forces UPLOADING, refreshes the notification and
 * republishes.
 */
package com.echo.contact.service

internal object RunOfflineSyncProgressB : (SyncProgress) -> Unit {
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
