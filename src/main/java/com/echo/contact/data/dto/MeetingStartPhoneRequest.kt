/*
 * Gson request body for a meeting recorded on the phone, with pauses held as nested PauseDto
 * objects. Only clientId and startedAt must be passed; the other fields are sent with their
 * defaults.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingStartPhoneRequest(
    val source: String = "phone",
    @SerializedName("clientId") val clientId: String,
    @SerializedName("startedAt") val startedAt: String,
    @SerializedName("endedAt") val endedAt: String = "",
    @SerializedName("segments") val segments: Int = 0,
    @SerializedName("durationSeconds") val durationSeconds: Double = 0.0,
    @SerializedName("pauses") val pauses: List<PauseDto> = emptyList(),
) {
    /**
     * Each entry in pauses is serialized as an object with from, to and by keys.
     */
    data class PauseDto(
        val from: Double = 0.0,
        val to: Double = 0.0,
        val by: String = "local",
    )
}
