/*
 * Models the server's JSON reply about a command session, mapped by Gson, with the session ID read
 * from the snake_case key session_id.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a reply with missing keys still yields false, null or an empty
 * message list.
 */
data class CommandSessionResponse(
    val ok: Boolean = false,
    @SerializedName("session_id")
    val sessionId: String? = null,
    val messages: List<SessionMessage> = emptyList(),
    val title: String? = null,
    val cwd: String? = null,
    val exists: Boolean = false,
    val running: Boolean = false,
    val error: String? = null,
    val anchored: Boolean = false,
    val message: String? = null,
)
