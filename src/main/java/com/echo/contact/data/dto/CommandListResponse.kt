/*
 * A list of command records with a separate total, which defaults to zero.
 */
package com.echo.contact.data.dto

data class CommandListResponse(
    val total: Int = 0,
    val items: List<CommandItem> = emptyList(),
)
