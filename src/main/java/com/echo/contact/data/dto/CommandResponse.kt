/*
 * Reply to a sent command. ok defaults to false, and the other fields stay null when omitted.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class CommandResponse(
    val ok: Boolean = false,
    val message: String? = null,
    @SerializedName("commandId") val commandId: Int? = null,
    val source: String? = null,
    val duplicate: Boolean? = null,
)
