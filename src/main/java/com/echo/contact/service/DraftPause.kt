/*
 * One paused span, tagged with its origin; the origin defaults to local.
 */
package com.echo.contact.service

/** Pause from [from] to [to] with origin [BY_LOCAL] or [BY_REMOTE]. */
data class DraftPause(val from: Double, val to: Double, val by: String = BY_LOCAL) {
    companion object {
        const val BY_LOCAL = "local"
        const val BY_REMOTE = "remote"
    }
}
