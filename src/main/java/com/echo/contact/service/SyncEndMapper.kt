/*
 * Maps a RetryOutcome to a SyncEnd through service.syncEndOf, passing the stored auto flag.
 */
package com.echo.contact.service

internal class SyncEndMapper(
    private val service: MeetingMicService,
    private val auto: Boolean,
) : (RetryOutcome) -> SyncEnd {

    override fun invoke(outcome: RetryOutcome): SyncEnd = service.syncEndOf(outcome, auto)
}
