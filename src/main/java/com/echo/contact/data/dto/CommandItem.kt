package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/** 一条命令记录。 */
data class CommandItem(
    val id: Int? = null,
    val ts: String? = null,
    val source: String? = null,
    val text: String? = null,
    val status: String? = null,
    @SerializedName("session_id") val sessionId: String? = null,
    val reply: String? = null,
    val brief: String? = null,
    @SerializedName("duration_ms") val durationMs: Int? = null,
    val error: String? = null,
    val backend: String? = null,
    val intent: String? = null,
    @SerializedName("speakText", alternate = ["speak_text"]) val speakText: Any? = null,
    val origin: String? = null,
)
