/*
 * Like SegmentOutcome without the duplicate flag, each result carries the segment's seq so callers
 * can match it back.
 */
package com.echo.contact.service

/** Result of shipping one segment. */
sealed interface SegmentShipOutcome {
    data class Ok(val seq: Int, val serverMeetingId: Int = 0, val serverCount: Int? = null) : SegmentShipOutcome
    data class Failed(val seq: Int, val failure: SyncFailure, val note: String, val retryable: Boolean) : SegmentShipOutcome
}
