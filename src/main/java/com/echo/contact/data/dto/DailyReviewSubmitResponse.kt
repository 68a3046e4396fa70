/*
 * Holds the parsed JSON reply to a daily review submission, with the session_id key mapped onto
 * sessionId.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class DailyReviewSubmitResponse(
    val ok: Boolean = false,
    @SerializedName("session_id") val sessionId: String = "",
    val workspace: String = "",
    val reply: String = "",
    val spoken: String = "",
    val source: String = "",
    val error: String = "",
    val seconds: Double = 0.0,
)
