/*
 * Lists the review page's capabilities, each carrying its display title.
 */
package com.echo.contact.ui

/** 回顾页的几项能力，各带标题。 */
enum class ReviewFeature(val title: String) {
    TODAY("今日回顾"),
    DICTATE("车里口述"),
    SPEAK("播报"),
}
