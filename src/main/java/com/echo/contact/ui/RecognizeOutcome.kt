/*
 * Picks recognized text, preferring the trimmed final result: final "  " with partial " hi " gives
 * "hi" with usedPartial true.
 */
package com.echo.contact.ui

data class RecognizeOutcome(
    val text: String,
    /** true = 取自 partial（final 去空白后为空）；false = 取自 final。 */
    val usedPartial: Boolean,
)

/** final 去空白后非空则用之，否则退回去空白后的 partial；两者皆空返回 null。 */
fun resolveRecognizeOutcome(final: String, partial: String): RecognizeOutcome? {
    val f = final.trim()
    if (f.isNotEmpty()) return RecognizeOutcome(f, false)
    val p = partial.trim()
    if (p.isNotEmpty()) return RecognizeOutcome(p, true)
    return null
}
