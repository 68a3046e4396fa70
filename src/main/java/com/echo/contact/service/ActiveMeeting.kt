package com.echo.contact.service

/** State of the active meeting. */
data class ActiveMeeting(
    val recording: Boolean,
    val meetingId: Int = 0,
    val source: String = "",
    val note: String = "",
    val clientId: String = "",
)
