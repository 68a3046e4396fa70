/*
 * Gives the same byte count as the other plans: OfflineMeetingRetention.audioBytes for each draft
 * in the held store.
 */
package com.echo.contact.service

internal class PurgeUploadedNowPlan(private val store: MeetingDraftStore) :
    (MeetingDraft) -> Long {
    override fun invoke(draft: MeetingDraft): Long = OfflineMeetingRetention.audioBytes(store, draft)
}
