/*
 * Holds today's daily review turn and failure counts plus details of the latest turn, read from
 * camelCase JSON keys.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so JSON that lacks a key keeps that default, and the last-turn fields
 * stay null.
 */
data class DailyReviewSummary(
    val today: String = "",
    @SerializedName("todayTurns") val todayTurns: Int = 0,
    @SerializedName("todayFailed") val todayFailed: Int = 0,
    @SerializedName("lastAt") val lastAt: String? = null,
    @SerializedName("lastBrief") val lastBrief: String? = null,
    @SerializedName("lastStatus") val lastStatus: String? = null,
    @SerializedName("lastText") val lastText: String? = null,
)
