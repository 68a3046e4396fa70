/*
 * Applies contentType to the item at a position, and positions outside items throw on indexing.
 */
package com.echo.contact.ui

// Resolves the content type of the list item at a given position.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
