/*
 * Looks up a position's key by indexing items directly, so out-of-range positions throw.
 */
package com.echo.contact.ui

// Resolves the key of the list item at a given position.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = key(items[position])
}
