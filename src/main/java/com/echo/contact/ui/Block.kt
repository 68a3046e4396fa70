/*
 * Sealed set of text block kinds. Each exposes text, and Rule always has empty text.
 */
package com.echo.contact.ui

sealed interface Block {
    val text: String
    data class Heading(val level: Int, override val text: String) : Block
    data class Bullet(override val text: String) : Block
    data class Ordered(val index: Int, override val text: String) : Block
    data class Paragraph(override val text: String) : Block
    /**
     * A rule carries no content, so its text is fixed empty.
     */
    data object Rule : Block { override val text: String = "" }
}
