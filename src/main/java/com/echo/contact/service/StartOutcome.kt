/*
 * A start result is a meeting id, a busy note, or a failure marked retryable or not.
 */
package com.echo.contact.service

sealed interface StartOutcome {
    data class Ok(val meetingId: Int) : StartOutcome
    data class Busy(val note: String) : StartOutcome
    data class Failed(val note: String, val retryable: Boolean) : StartOutcome
}
