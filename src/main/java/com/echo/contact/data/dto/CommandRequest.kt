package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/** 从手机下发的一条命令。 */
data class CommandRequest(
    val text: String,
    val source: String = "mobile",
    val workspace: String = "",
    @SerializedName("session_id") val sessionId: String = "",
)
