/*
 * Request body that pairs a clientId with a list of pause spans, each a from and to double.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingPausesRequest(
    @SerializedName("clientId") val clientId: String,
    val pauses: List<PauseDto>,
) {
    /**
     * Both bounds default to 0.0 when they are not set.
     */
    data class PauseDto(
        val from: Double = 0.0,
        val to:   Double = 0.0,
    )
}
