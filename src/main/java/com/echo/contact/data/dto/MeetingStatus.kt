/*
 * Gson model of a meeting status reply. Every parameter has a default, so Kotlin generates a
 * no-argument constructor and keys missing from the JSON keep these values.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingStatus(
    val active: Boolean = false,
    val folder: String? = null,
    @SerializedName("startedAt") val startedAt: String? = null,
    val level: Double = 0.0,
    val error: String = "",
    val paused: Boolean = false,
    val segments: Int = 0,
    val source: String? = null,
    // snake_case "client_id" is accepted as a fallback key.
    @SerializedName(value = "clientId", alternate = ["client_id"]) val clientId: String? = null,
)
