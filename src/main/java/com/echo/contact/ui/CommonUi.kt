/*
 * Shared Compose building blocks for the contact screens: a bordered full-width card, a header row
 * with a colored dot, a muted ellipsized text line, an error card, a self-dismissing note line and
 * a command row. Small mapping functions turn raw component and status strings into display labels
 * and palette colors, and return unknown values unchanged. CommandRow combines these pieces. It
 * shows an item's text, status, meta line, error and reply. The speak and open-session buttons
 * appear only when the caller passes a handler and the item carries the data they need.
 */
package com.echo.contact.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.echo.contact.data.dto.CommandItem
import com.echo.contact.service.SpeakPlan
import com.echo.contact.ui.theme.EchoPalette

import kotlinx.coroutines.delay

/** Auto-hide delay (ms) for the speak note line. */
const val SPEAK_NOTE_VISIBLE_MS = 8000L

/**
 * Draws a filled circle with no content, so it conveys only color; size is taken as dp.
 */
@Composable
internal fun StatusDot(color: Color, size: Int = 10) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(color = color, shape = CircleShape)
    )
}

/** Red connection-error card. */
@Composable
internal fun ErrorCard(message: String) {
    // The caller's message sits between a fixed header and a fixed troubleshooting hint, and is
    // shown without truncation.
    EchoCard(container = EchoPalette.errorContainer) {
        Column {
            CardHeader(title = "连不上 ECHO", dotColor = EchoPalette.red)
            Spacer(Modifier.height(4.dp))
            Text(message, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            MutedLine(
                "检查：手机和电脑同一 Wi-Fi？电脑防火墙放行了 8970？或者在电脑上开「允许手机经后端中转」、把中继地址填到配对页。"
            )
        }
    }
}

/**
 * Shows a non-blank speak note on one line.
 * Auto-dismiss after [SPEAK_NOTE_VISIBLE_MS] via [onDismiss].
 */
@Composable
internal fun SpeakNoteLine(
    note: String?,
    onDismiss: () -> Unit,
    color: Color = EchoPalette.yellow,
) {
    // A null or blank note renders nothing and starts no timer, so onDismiss is only ever
    // scheduled for a visible note.
    val shown = note?.takeIf { it.isNotBlank() }
    if (shown != null) {
        // The effect is keyed on the note text, so a different note cancels the running timer and
        // restarts the full delay. The same note across recompositions keeps its timer. Leaving
        // composition cancels the delay before onDismiss runs.
        LaunchedEffect(shown) {
            delay(SPEAK_NOTE_VISIBLE_MS)
            onDismiss()
        }
        MutedLine(shown, color = color, maxLines = 1)
    }
}

@Composable
internal fun EchoCard(
    modifier: Modifier = Modifier,
    container: Color = EchoPalette.card,
    contentPadding: Dp = 14.dp,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans the available
    // width. Padding is applied inside the card, so the border stays at the card's edge.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = container),
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        Box(Modifier.padding(contentPadding)) { content() }
    }
}

@Composable
internal fun CardHeader(
    title: String,
    dotColor: Color,
    trailing: String = "",
    trailingColor: Color = EchoPalette.muted,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        StatusDot(dotColor)
        Spacer(Modifier.size(8.dp))
        Text(title, style = MaterialTheme.typography.titleSmall)
        // The weighted spacer pushes the trailing text to the right edge; when trailing is blank
        // it simply fills the row.
        Spacer(Modifier.weight(1f))
        if (trailing.isNotBlank()) {
            Text(trailing, color = trailingColor, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Defaults to up to three lines, and cuts longer text with an ellipsis.
 */
@Composable
internal fun MutedLine(
    text: String,
    color: Color = EchoPalette.muted,
    maxLines: Int = 3,
) =
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )

/**
 * Component names not listed here are shown exactly as received.
 */
internal fun componentLabel(name: String): String = when (name) {
    "hotkey" -> "热键"
    "server" -> "服务"
    "dsh" -> "DSH"
    "stt" -> "语音识别"
    "tts" -> "语音合成"
    "wake" -> "唤醒词"
    "harness" -> "智能体"
    "meeting" -> "会议"
    "diarize" -> "说话人分离"
    else -> name
}

/**
 * The status is lowercased before matching, so "READY" and "ready" give the same label. Empty and
 * "unknown" share one label. Any other value is returned with its original casing.
 */
internal fun shortStatus(status: String): String = when (status.lowercase()) {
    "ready" -> "就绪"
    "online" -> "在线"
    "active" -> "进行中"
    "offline" -> "离线"
    "disabled" -> "未启用"
    "idle" -> "空闲"
    "error" -> "故障"
    "skipped" -> "未使用"
    "unknown", "" -> "未知"
    else -> status
}

/**
 * Unlike shortStatus, matching here is case-sensitive. A null or empty status gives an empty
 * string, and an unknown status is shown raw.
 */
internal fun commandStatusLabel(status: String?): String = when (status) {
    "done" -> "完成"
    "running" -> "执行中"
    "pending" -> "排队中"
    "sent" -> "已发送"
    "failed" -> "失败"
    null, "" -> ""
    else -> status
}

/**
 * The three in-progress states share purple. Null, empty and unrecognized statuses fall back to
 * muted.
 */
internal fun commandStatusColor(status: String?): Color = when (status) {
    "done" -> EchoPalette.green
    "running", "sent", "pending" -> EchoPalette.purple
    "failed" -> EchoPalette.red
    else -> EchoPalette.muted
}

@Composable
internal fun CommandRow(
    item: CommandItem,
    onSpeak: ((String) -> Unit)? = null,
    onOpenSession: ((CommandItem) -> Unit)? = null,
) {
    EchoCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the command text take the leftover width, so the status chip on
                // the right is never pushed off the row.
                Text(
                    item.text ?: "(空指令)",
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The status chip is shown only for a non-blank status.
                item.status?.takeIf { it.isNotBlank() }?.let { st ->
                    Spacer(Modifier.size(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(commandStatusColor(st), size = 8)
                        Spacer(Modifier.size(4.dp))
                        Text(
                            commandStatusLabel(st),
                            color = EchoPalette.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Blank parts are dropped before joining. For example, a ts of "10:02" with a blank
            // source gives "10:02", and both parts give "10:02 · source". When both are blank the
            // string is empty and the line is skipped.
            val meta = listOfNotNull(
                item.ts?.takeIf { it.isNotBlank() },
                item.source?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                MutedLine(meta, maxLines = 1)
            }
            item.error?.takeIf { it.isNotBlank() }?.let { err ->
                Spacer(Modifier.height(5.dp))
                Text(
                    err,
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoPalette.red,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            item.reply?.takeIf { it.isNotBlank() }?.let { reply ->
                Spacer(Modifier.height(5.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        reply,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 8,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The decision is made from the whole item. The button appears only when a
                    // handler exists and decide returns a non-null string, and tapping it passes
                    // that decided string rather than the reply text.
                    val spoken = SpeakPlan.decide(item)
                    if (onSpeak != null && spoken != null) {
                        IconButton(
                            onClick = { onSpeak(spoken) },
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                                contentDescription = "播放这条回复",
                            )
                        }
                    }
                }
            }
            // The open-session link requires both a handler and a non-blank sessionId; the whole
            // item is handed to the callback.
            if (onOpenSession != null && !item.sessionId.isNullOrBlank()) {
                TextButton(
                    onClick = { onOpenSession(item) },
                ) {
                    Text("打开会话 →", color = EchoPalette.purple, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
