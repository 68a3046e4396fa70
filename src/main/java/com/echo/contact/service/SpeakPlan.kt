/*
 * Chooses the text to speak after a command item finishes. decide tries speakText, then a summary
 * of brief, then a summary of reply, and stops early when the item's origin marks it as not to be
 * spoken. summaryOf keeps the opening lines of the text, and clamp limits their length.
 */
package com.echo.contact.service

import com.echo.contact.data.dto.CommandItem
import kotlin.text.Regex

/**
 * 决定一条任务完成后要念出的文字。
 *
 * 优先使用 speakText；否则从 brief 或 reply 中截取摘要。
 * 发起端被规整为空字符串时不念。
 */
object SpeakPlan {

    /** 摘要字数上限。 */
    const val MAX_SUMMARY_CHARS = 200

    private val DETAIL_MARKER = Regex(
        "^(?:详情如下|详细如下|细节如下|以下是详情|以下为详情|详情[:：]|详细信息[:：]?)[:：]?"
    )
    private val HEADING = Regex("")
    private val DETAIL_TITLE_WORDS = listOf("", "", "", "")

    /** 按条目的发起端和内容决定要念的文字。 */
    fun decide(item: CommandItem): String? =
        decide(originOf(item), item.speakText, item.brief, item.reply)

    /**
     * 依次尝试 speakText、brief、reply。
     * @param origin 发起端（原始值）。
     * @return 要念的文字；`null` = 不念。
     */
    fun decide(origin: String?, speakText: Any?, brief: String?, reply: String?): String? {
        // A missing or unknown origin normalizes to null and does not block speaking; only the
        // empty result of normalizeOrigin does.
        if (normalizeOrigin(origin) == "") return null
        (speakText as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        brief?.let { summaryOf(it) }?.takeIf { it.isNotEmpty() }?.let { return it }
        // A reply with text whose summary comes out empty gives null, not an empty string.
        return reply?.trim()?.takeIf { it.isNotEmpty() }?.let { summaryOf(it).ifEmpty { null } }
    }

    /**
     * 取正文开头的若干行，遇到空行、详情标记或代码块即停止，再截到 [MAX_SUMMARY_CHARS]。
     */
    fun summaryOf(raw: String): String {
        // Line endings become \n so that CRLF and lone CR text stop at the same blank line.
        val text = raw.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (text.isEmpty()) return ""
        val kept = mutableListOf<String>()
        for (ln in text.split(*charArrayOf())) {
            var t = ln.trim()
            // Only the first block of lines is kept: collection stops at the first blank line,
            // detail marker or code fence.
            if (t.isEmpty()) break
            if (startsAt(t, DETAIL_MARKER)) break
            if (t.startsWith("```")) break
            if (HEADING.find(t)?.range?.first == 0) {
                val title = t.replace(HEADING, "").trim()
                if (kept.isNotEmpty()) break
                if (DETAIL_TITLE_WORDS.any { title.startsWith(it) }) break
                t = title
                if (t.isEmpty()) continue
            }
            kept.add(t)
        }
        if (kept.isEmpty()) return ""
        return clamp(kept.joinToString("\n"))
    }

    /** 截到 [MAX_SUMMARY_CHARS] 字；若第 100 字之后有截断点则截在该处；末尾加省略号。 */
    private fun clamp(text: String): String {
        // For text longer than the limit, the first MAX_SUMMARY_CHARS characters are taken.
        if (text.length <= MAX_SUMMARY_CHARS) return text
        val cut = text.substring(0, MAX_SUMMARY_CHARS)
        val stop = cut.indexOfLast { it in "" }
        // A stop point before index 100 is ignored, so the summary is not cut to under half the
        // limit. Example: a stop at index 150 keeps 151 characters.
        val kept = if (stop >= 100) cut.substring(0, stop + 1) else cut
        return kept.trimEnd(*charArrayOf()) + "……"
    }

    private fun startsAt(line: String, regex: Regex): Boolean =
        regex.find(line)?.range?.first == 0

    /** 从任务条目取发起端：先看 origin，再看 source（trim + 小写）。 */
    fun originOf(item: CommandItem): String? {
        // A recognised origin takes precedence; source is checked only when origin is missing or
        // unknown.
        normalizeOrigin(item.origin)?.let { return it }
        val source = item.source?.trim()?.lowercase() ?: ""
        if (source.isEmpty()) return null
        // Any non-empty source other than mobile gives the same result as an origin that decide
        // will not speak.
        return if (source == "mobile") "mobile" else ""
    }

    fun normalizeOrigin(raw: String?): String? = when (raw?.trim()?.lowercase()) {
        "mobile" -> "mobile"
        "" -> ""
        else -> null
    }

    /** 不念的原因说明。 */
    fun silentReason(item: CommandItem): String =
        if (originOf(item) == "") "电脑发起的任务，手机上不念（谁发起谁念）" else "这条没有可念的摘要（回复是空的）"
}
