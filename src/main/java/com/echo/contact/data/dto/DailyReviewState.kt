/*
 * Describes whether the daily review is enabled and ready, and its current session, read from JSON
 * with Gson.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * The sessionId key is camelCase here, unlike the session_id key in the command session reply.
 */
data class DailyReviewState(
    val enabled: Boolean = false,
    val ready: Boolean = false,
    val reason: String = "",
    val agent: String = "",
    val workspace: String = "",
    val vault: String = "",
    val kind: String = "",
    @SerializedName("sessionId") val sessionId: String = "",
    val running: Boolean = false,
)
