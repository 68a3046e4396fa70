/*
 * Wraps a draft store as a function that returns OfflineMeetingRetention.audioBytes for a draft.
 */
package com.echo.contact.service

internal class LocalAudioUsagePlan(private val store: MeetingDraftStore) :
    (MeetingDraft) -> Long {
    override fun invoke(draft: MeetingDraft): Long = OfflineMeetingRetention.audioBytes(store, draft)
}
