package com.echo.contact.service

/** Minimal pointer to a local draft and its server meeting id (0 by default). */
data class LocalDraftRef(val clientId: String, val serverMeetingId: Int = 0)
