package com.echo.contact.service

/** Result of an [RetryGuard.runExclusive] call. */
enum class RetryOutcome {
    /** The block ran. */
    Ran,
    /** A retry was already in flight; this one was skipped (no double-run). */
    SkippedBusy,
}
