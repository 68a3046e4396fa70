/*
 * Binds one store so that each draft maps to its audio byte count from OfflineMeetingRetention.
 */
package com.echo.contact.service

internal class PurgeExpiredAudioPlan(private val store: MeetingDraftStore) :
    (MeetingDraft) -> Long {
    override fun invoke(draft: MeetingDraft): Long = OfflineMeetingRetention.audioBytes(store, draft)
}
