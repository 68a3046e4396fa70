/*
 * Rewrites numeric ranges that are followed by a unit into spoken form, with 到 in place of the
 * dash or tilde, and turns full-width digits in those numbers into half-width ones. normalize runs
 * two regex passes in a fixed order, and hasRange tests the same two patterns.
 */
package com.echo.contact.service

/** 对语音转写文本做播报前的规范化。 */
object SpeechText {

    // —— 范围检测的构件（半角、全角数字两套）——
    // 数字字符类：半角 0-9 + 全角 ０-９。
    private const val DIGITS = "0-9０-９"   // 半角 0-9 + 全角 ０-９
    // 范围符：半角 - 与全角 －、破折号、波浪号都识别。
    private const val SEP = "[-－—–~～]"
    // 左侧不能紧挨数字、小数点或范围符，避免从更长的数串中间开始匹配。
    private const val LEFT = "(?<![$DIGITS.\\-－—–~～])"
    // 单位：RANGE 仅在范围后紧跟这些单位时才匹配。
    private const val UNIT = "(?:摄氏度|℃|°C|°F|公里|千米|度|%|％|°|[kK][mM])"
    // 数值：整数或小数，半角/全角数字都允许。
    private const val NUM = "(?:[$DIGITS]+(?:\\.[$DIGITS]+)?)"

    /**
     * Matches a range where only the second number has a unit. The unit sits in a lookahead, so it
     * stays in the text: "20-25℃" becomes "20 到 25℃".
     */
    private val RANGE = Regex(
        "${LEFT}($NUM)\\s*$SEP\\s*($NUM)" +
            "(?=\\s*$UNIT)"
    )

    /**
     * Captures both numbers and both units, so "２０℃～２５℃" becomes "20 ℃到 25 ℃".
     */
    private val RANGE_WITH_UNITS = Regex(
        "${LEFT}($NUM)(\\s*$UNIT)\\s*$SEP\\s*($NUM)(\\s*$UNIT)"
    )

    fun normalize(text: String): String {
        if (text.isEmpty()) return text
        var out = text
        out = RANGE_WITH_UNITS.replace(out) { m ->
            val a = halfWidthDigits(m.groupValues[1])
            val aUnit = m.groupValues[2].trim()
            val b = halfWidthDigits(m.groupValues[3])
            val bUnit = m.groupValues[4].trim()
            "$a ${aUnit}到 $b $bUnit"
        }
        // This pass runs second because the first pass puts 到 where the separator was, so its
        // output cannot match again.
        out = RANGE.replace(out) { m ->
            "${halfWidthDigits(m.groupValues[1])} 到 ${halfWidthDigits(m.groupValues[2])}"
        }
        return out
    }

    /**
     * True when either pattern matches, which is when normalize has a range to rewrite.
     */
    fun hasRange(text: String): Boolean =
        RANGE_WITH_UNITS.containsMatchIn(text) || RANGE.containsMatchIn(text)

    /** 全角 ０-９ → 半角 0-9；仅用于数值段，不动其他字符。 */
    internal fun halfWidthDigits(s: String): String =
        if (s.none { it in '０'..'９' }) s
        else buildString(s.length) {
            // Adding the Int offset to a Char gives a Char, so '５' - '０' = 5 and '0' + 5 gives
            // '5'.
            for (c in s) append(if (c in '０'..'９') '0' + (c - '０') else c)
        }
}
