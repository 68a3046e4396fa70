/*
 * Holds a page of event items with a numeric cursor and an optional server time.
 */
package com.echo.contact.data.dto

data class EventFeed(
    val items: List<EventItem> = emptyList(),
    val cursor: Long = 0,
    val serverTime: String? = null,
)
