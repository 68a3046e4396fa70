/*
 * Small status payload: an optional clientId and a completed flag defaulting to false.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingStatusExtra(
    @SerializedName("clientId") val clientId: String? = null,
    val completed: Boolean = false,
)
