/*
 * Binds fixed text to a speak callback as a no-argument action.
 */
package com.echo.contact.ui

internal class SpeakTextAction(
    private val speak: (String) -> Unit,
    private val text: String,
) : () -> Unit {
    override fun invoke() = speak(text)
}
