/*
 * A stop result is either success, which may flag alreadyStopped, or a failure carrying its
 * SyncFailure, a note, a retry flag and alreadyUploadedHint.
 */
package com.echo.contact.service

sealed interface StopOutcome {
    data class Ok(val alreadyStopped: Boolean = false, val note: String = "") : StopOutcome
    data class Failed(
        val failure: SyncFailure,
        val note: String,
        val retryable: Boolean,
        val alreadyUploadedHint: Boolean = false,
    ) : StopOutcome
}
