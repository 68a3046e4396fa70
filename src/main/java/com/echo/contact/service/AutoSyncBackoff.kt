package com.echo.contact.service

/** Auto re-sync retry state; [nextAtMs] null = no further retry scheduled. */
data class AutoSyncBackoff(
    val attempts: Int = 0,
    val nextAtMs: Long? = null,
    val wasUnreachable: Boolean = false,
)
