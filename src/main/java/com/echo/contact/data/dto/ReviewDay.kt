/*
 * Per-date summary held in ReviewHistoryList.items; Gson leaves absent keys at zero, empty string
 * or null.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class ReviewDay(
    val date: String = "",
    val turns: Int = 0,
    val failed: Int = 0,
    @SerializedName("lastAt") val lastAt: String? = null,
    val brief: String? = null,
    @SerializedName("sessionId") val sessionId: String = "",
)
