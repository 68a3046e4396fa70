/*
 * Wraps a list of MeetingItem; if the items key is left out, the list is empty.
 */
package com.echo.contact.data.dto

data class MeetingListResponse(
    val items: List<MeetingItem> = emptyList(),
)
