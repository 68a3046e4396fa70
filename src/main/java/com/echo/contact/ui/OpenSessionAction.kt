/*
 * Binds one CommandItem to the open-session callback as a no-argument function.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

internal class OpenSessionAction(
    private val onOpenSession: (CommandItem) -> Unit,
    private val item: CommandItem,
) : () -> Unit {
    override fun invoke() = onOpenSession(item)
}
