/*
 * One entry of ReviewHistoryDetail.turns; registered is a nullable Boolean, so an absent key stays
 * null, distinct from an explicit false.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class ReviewTurn(
    val id: Int = 0,
    val at: String = "",
    val text: String = "",
    val reply: String = "",
    val brief: String = "",
    val status: String = "",
    val error: String = "",
    val seconds: Double = 0.0,
    @SerializedName("sessionId") val sessionId: String = "",
    val registered: Boolean? = null,
)
