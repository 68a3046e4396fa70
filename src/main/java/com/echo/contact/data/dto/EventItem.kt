/*
 * One event record: id, optional timestamp text, type string and an untyped key-value payload.
 */
package com.echo.contact.data.dto

data class EventItem(
    val id: Long = 0,
    val ts: String? = null,
    val type: String = "",
    val payload: Map<String, Any?> = emptyMap()
)
