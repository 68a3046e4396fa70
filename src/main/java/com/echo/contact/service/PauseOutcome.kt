package com.echo.contact.service

/**
 * Result of [OfflineTransport.reportPauses].
 */
sealed interface PauseOutcome {
    /** The report was accepted. */
    data class Ok(val count: Int) : PauseOutcome
    /** The transport does not support pause reporting. */
    data class Unsupported(val note: String) : PauseOutcome
    /** The report failed. */
    data class Failed(val failure: SyncFailure, val note: String) : PauseOutcome
}
