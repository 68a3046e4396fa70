/*
 * Runs one sync round against baseUrl. It folds the result into the published offline sync state
 * and then into the mic service state before expired audio is purged. Manual and automatic rounds
 * show different status text.
 */
package com.echo.contact.service

import android.content.Context
import com.echo.contact.data.ApiClient

/** One offline sync round: uploads pending drafts and publishes the resulting state. */
internal suspend fun runOfflineSyncBlock(
    baseUrl: String,
    manual: Boolean,
    store: MeetingDraftStore,
    onlyClientId: String?,
    scope: SyncScope,
    app: Context,
) {
    val transport = OfflineMeetingTransport(
        api = ApiClient.create(baseUrl),
        uploadApi = ApiClient.createForUpload(baseUrl),
    )
    // The active draft is read once before the run, so activeClientId and the published state
    // refer to the same draft.
    val active = ActiveDraft.current
    MeetingMicService._state.value = MeetingMicService._state.value.copy(
        syncPhase = OfflinePhase.UPLOADING,
        syncNote = if (manual) "正在同步…" else "正在自动补传…",
        syncBusy = true,
    )
    // A manual round is forced past the backoff; the scope decides whether meetings are stopped.
    val result = OfflineMeetingSync.run(
        transport = transport,
        store = store,
        activeClientId = active?.clientId,
        onlyClientId = onlyClientId,
        manual = manual,
        scope = scope,
        // Byte progress and a settled segment update the state the same way.
        onProgress = SyncProgressToState,
        onSegmentDone = SyncProgressToState,
    )
    // While still recording, the published state keeps showing local recording.
    val published = if (MeetingMicService._state.value.active) {
        result.copy(phase = OfflinePhase.RECORDING_LOCAL)
    } else {
        result
    }
    val days = AppPrefs.audioRetentionDays(app)
    OfflineMeetingSync.publish(
        published.toState(
            active = active,
            retentionNote = OfflineMeetingRetention.retentionNote(days),
        ),
    )
    MeetingMicService.syncAfterRound(result.phase)
    // The state is read back after publishing, so the phase and status come from the published
    // state rather than from the raw result.
    val st = OfflineMeetingSync.state.value
    MeetingMicService._state.value = MeetingMicService._state.value.copy(
        syncPhase = st.phase,
        syncNote = offlineStatusLine(st).ifBlank { st.note },
        syncBusy = false,
        syncPending = result.pendingSegments,
        syncConfirmed = result.confirmedSegments,
        syncTotal = result.totalSegments,
        syncDrafts = result.drafts,
        sent = maxOf(MeetingMicService._state.value.sent, result.confirmedSegments),
        error = "",
    )
    // A purge failure is swallowed, so the summary refresh and the notification still run.
    runCatching { MeetingMicService.purgeExpiredAudio(app, store) }
    MeetingMicService.refreshPendingSummary(app)
    MeetingMicService.notifyIfRunning()
}
