/*
 * Supplies a content-type function whose result is always null.
 */
package com.echo.contact.ui

// Content type lookup that assigns no content type to any item.
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
