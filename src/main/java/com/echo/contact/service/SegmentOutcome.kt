/*
 * A segment's result is either a server confirmation, with optional id, count and duplicate flag,
 * or a failure carrying its cause and retry hint.
 */
package com.echo.contact.service

/**
 * Per-segment outcome.
 *   Ok      — confirmed by the server for this segment.
 *   Failed  — the failure with a note and a retryable flag.
 */
sealed interface SegmentOutcome {
    data class Ok(
        val serverMeetingId: Int = 0,
        val serverCount: Int? = null,
        val duplicate: Boolean = false,
    ) : SegmentOutcome

    data class Failed(
        val failure: SyncFailure,
        val note: String,
        val retryable: Boolean,
    ) : SegmentOutcome
}
