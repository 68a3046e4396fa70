/*
 * Holds the parsed reply to one daily review turn. Unlike its other fields, registered is nullable
 * and stays null when absent.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class DailyReviewTurnResponse(
    val ok: Boolean = false,
    val text: String = "",
    @SerializedName("session_id") val sessionId: String = "",
    val workspace: String = "",
    val reply: String = "",
    val spoken: String = "",
    val source: String = "",
    val error: String = "",
    val seconds: Double = 0.0,
    val registered: Boolean? = null,
)
