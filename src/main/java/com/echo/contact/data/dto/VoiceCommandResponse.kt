/*
 * Models the JSON reply to a voice command; every field has a default, so any may be absent.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * A reply without ok reads as false, and missing nullable fields stay null.
 */
data class VoiceCommandResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val text: String? = null,
    @SerializedName("commandId") val commandId: Int? = null,
    val source: String? = null,
)
