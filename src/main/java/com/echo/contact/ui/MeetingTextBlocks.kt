/*
 * Turns loosely formatted meeting text into a list of Block values and renders them with Compose.
 * parseMeetingText classifies each line against the regex fields, merges runs of plain lines into
 * paragraphs and removes paired bold markers through stripInlineBold. MeetingBlocks then draws
 * each block and re-applies bold styling through inlineBold. Both bold helpers take their pairing
 * from boldSpans, so they agree on which markers count. DialogueLine styles a single line on its
 * own, using splitSpeakerPrefix to separate a speaker label from the body.
 */
package com.echo.contact.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.echo.contact.ui.theme.EchoPalette

// —— 行级结构化渲染(Markdown / 纯文本的手机可读展示) ——
//
// 容错解析器:不要求输入是合法 markdown,逐行识别标题 / 列表 / 分割线,连续非空行合并为段落,
// `**..**` 做行内加粗;对话行用发言人前缀(灰小字)+ 内容的样式展示。
private val UNORDERED = Regex("")
private val ORDERED = Regex("")
/**
 * The length of group 1 becomes the heading level, and group 2 becomes the heading text.
 */
private val HEADING = Regex("")
private val RULE = Regex("")
/**
 * Only the match length is used, to skip a leading time stamp before the speaker name.
 */
private val CLOCK = Regex("")

/** 逐行解析(段落按空行合并),各块文本中的行内 `**..**` 标记被剥除。 */
fun parseMeetingText(text: String): List<Block> {
    val out = mutableListOf<Block>()
    val paragraph = mutableListOf<String>()
    // Emits the buffered lines as one paragraph joined by newlines and empties the buffer. It is
    // called before every non-paragraph block, so a paragraph never spans a rule, heading or list
    // item.
    fun flush() {
        if (paragraph.isNotEmpty()) {
            out.add(Block.Paragraph(paragraph.joinToString("\n")))
            paragraph.clear()
        }
    }
    text.split(*charArrayOf()).forEach { raw ->
        val line = raw.trimEnd(*charArrayOf()).trim()
        // The checks run in this order, so a line that fits several patterns becomes the first
        // kind listed. Any line left unmatched is buffered as paragraph text.
        when {
            line.isEmpty() -> flush()
            line.matches(RULE) -> {
                flush()
                out.add(Block.Rule)
            }
            line.matches(HEADING) -> {
                flush()
                val m = HEADING.matchEntire(line)!!
                out.add(Block.Heading(m.groupValues[1].length, stripInlineBold(m.groupValues[2].trim())))
            }
            line.contains(UNORDERED) -> {
                flush()
                out.add(Block.Bullet(stripInlineBold(line.replaceFirst(UNORDERED, "").trim())))
            }
            ORDERED.find(line) != null -> {
                flush()
                val m = ORDERED.find(line)!!
                // A number that cannot be parsed, such as one too large for Int, falls back to 1.
                out.add(Block.Ordered(m.groupValues[1].toIntOrNull() ?: 1, stripInlineBold(line.substring(m.value.length).trim())))
            }
            else -> paragraph.add(stripInlineBold(line))
        }
    }
    // This final flush is needed so that trailing lines with no blank line after them are still
    // emitted.
    flush()
    return out
}

/** 去掉成对的行内 `**` 标记,保留其中内容;未闭合的标记原样保留。 */
fun stripInlineBold(text: String): String {
    val sb = StringBuilder()
    var lastEnd = 0
    for ((start, end) in boldSpans(text)) {
        // Each span excludes its two-character markers, so start - 2 and end + 2 cut the markers
        // out. For a span (5, 8) this copies 0..3, then 5..8, then everything from 10 on.
        sb.append(text, lastEnd, start - 2)
        sb.append(text, start, end)
        lastEnd = end + 2
    }
    sb.append(text, lastEnd, text.length)
    return sb.toString()
}

/** 把成对的行内 `**..**` 渲染为粗体。 */
fun inlineBold(text: String): AnnotatedString = buildAnnotatedString {
    var last = 0
    for ((start, end) in boldSpans(text)) {
        // Uses the same slicing as stripInlineBold, but the span text is appended in bold instead
        // of plain.
        append(text.substring(last, start - 2))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(text.substring(start, end)) }
        last = end + 2
    }
    append(text.substring(last))
}


/**
 * Splits a line into a speaker label ending in a colon and the remaining body. It returns null
 * when no label of 1 to 40 characters followed by a non-blank body is found.
 */
internal fun splitSpeakerPrefix(text: String): SpeakerPrefix? {
    val trimmed = text.trimEnd(*charArrayOf())
    val lead = trimmed.trimStart()
    // Counts the leading whitespace, which is added back later so the prefix keeps the original
    // indentation.
    val offset = trimmed.length - lead.length
    if (lead.isEmpty()) return null
    var idx = 0
    // A bracketed lead-in must close after index 1; otherwise the line is not treated as dialogue.
    if (lead.startsWith("")) {
        val close = lead.indexOf(']')
        idx = if (close > 1) close + 1 else return null
    } else {
        val clock = CLOCK.find(lead)
        if (clock != null) idx = clock.value.length
    }
    while (idx < lead.length && lead[idx] == ' ') idx++
    var colon = idx
    // Both full-width and ASCII colons end the speaker name, and the first one found wins.
    while (colon < lead.length && lead[colon] != '：' && lead[colon] != ':') colon++
    if (colon >= lead.length) return null
    val speaker = lead.substring(idx, colon)
    if (speaker.isEmpty() || speaker.length > 40) return null // 冒号前过长则视为普通文本,不当发言人名
    if (lead.substring(colon + 1).isBlank()) return null
    // The prefix includes the leading whitespace and the colon. With two leading spaces and a
    // three-character name at idx 0, colon is 3 and the prefix is trimmed.substring(0, 6). The
    // body keeps any space after the colon.
    return SpeakerPrefix(trimmed.substring(0, offset + colon + 1), lead.substring(colon + 1))
}

/** 行内 `**..**` 的配对,返回每段加粗内容的 [起, 止) 位置;空内容的配对被跳过。 */
fun boldSpans(text: String): List<Pair<Int, Int>> {
    val spans = mutableListOf<Pair<Int, Int>>()
    var i = 0
    while (i < text.length) {
        val open = text.indexOf("", i)
        if (open < 0) break
        val close = text.indexOf("", open + 2)
        if (close < 0) break
        // Adjacent markers with nothing between them give no span but still consume both markers.
        // An opener with no closer ends the scan, so it stays in the text.
        if (close != open + 2) spans.add(open + 2 to close)
        i = close + 2
    }
    return spans
}

// —— 渲染 ——

/** 逐 block 纵向排列渲染。 */
@Composable
fun MeetingBlocks(blocks: List<Block>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        blocks.forEach { MeetingBlock(it) }
    }
}

@Composable
fun MeetingBlock(block: Block) {
    when (block) {
        is Block.Heading -> Text(inlineBold(block.text), color = EchoPalette.text, style = when (block.level) {
            1 -> MaterialTheme.typography.titleLarge
            2 -> MaterialTheme.typography.titleMedium
            else -> MaterialTheme.typography.titleSmall
        })
        is Block.Bullet -> Row(verticalAlignment = Alignment.Top) {
            Text("", color = EchoPalette.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(6.dp))
            Text(inlineBold(block.text), color = EchoPalette.text, style = MaterialTheme.typography.bodySmall)
        }
        is Block.Ordered -> Row(verticalAlignment = Alignment.Top) {
            Text("${block.index}", color = EchoPalette.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(6.dp))
            Text(inlineBold(block.text), color = EchoPalette.text, style = MaterialTheme.typography.bodySmall)
        }
        is Block.Paragraph -> {
            val paraStyle = MaterialTheme.typography.bodySmall
            // Line height is 1.6 times the font size, so 12sp text gets 19.2sp lines.
            Text(inlineBold(block.text), color = EchoPalette.text, style = paraStyle.copy(lineHeight = MaterialTheme.typography.bodySmall.fontSize * 1.6f))
        }
        // A 1dp full-width strip in the border colour draws the divider.
        Block.Rule -> Spacer(Modifier.fillMaxWidth().height(1.dp).background(EchoPalette.border))
    }
}

/** 对话行:能拆出发言人前缀时前缀用灰色小字,内容用正文色;否则整行按行内加粗渲染。 */
@Composable
fun DialogueLine(text: String, modifier: Modifier = Modifier) {
    // Null means there is no speaker label, so the whole line gets only bold markup.
    val split = splitSpeakerPrefix(text)
    val annotated = if (split == null) {
        inlineBold(text)
    } else {
        buildAnnotatedString {
            // The label is drawn muted at label size with extra letter spacing. The body is drawn
            // in medium weight, with its own bold spans nested inside.
            withStyle(
                SpanStyle(
                    color = EchoPalette.muted,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    letterSpacing = 0.5.sp,
                )
            ) { append(split.prefix) }
            withStyle(SpanStyle(color = EchoPalette.text, fontWeight = FontWeight.Medium)) {
                append(inlineBold(split.body))
            }
        }
    }
    val bodyStyle = MaterialTheme.typography.bodySmall
    Text(
        annotated,
        modifier = modifier.fillMaxWidth(),
        style = bodyStyle.copy(lineHeight = MaterialTheme.typography.bodySmall.fontSize * 1.6f),
    )
}
