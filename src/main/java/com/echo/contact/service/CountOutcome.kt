/*
 * Either the counted number or a failure reason with a note.
 */
package com.echo.contact.service

/** Count request outcome. */
sealed interface CountOutcome {
    data class Ok(val count: Int) : CountOutcome
    data class Failed(val failure: SyncFailure, val note: String) : CountOutcome
}
