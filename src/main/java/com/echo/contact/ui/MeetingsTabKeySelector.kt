package com.echo.contact.ui

import com.echo.contact.data.dto.MeetingItem

// List key for a meeting row: the meeting id.
internal fun MeetingsTabKeySelector(it: MeetingItem): Any = it.id
