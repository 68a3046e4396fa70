/*
 * Renders a card for starting a review session and holds no state of its own. Everything shown
 * comes from the caller's arguments. `starting` disables the button and swaps its label for a
 * spinner. `ended` mutes the title and relabels the button for a new session. A non-blank `note`
 * appears as a highlighted hint. Taps only call `onStart`, so the caller must update `starting`
 * and `ended` itself.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.echo.contact.ui.theme.EchoPalette

// The review start card, with its header, hint lines and start button.

@Composable
fun ReviewStartCard(
    starting: Boolean,
    ended: Boolean,
    note: String?,
    onStart: () -> Unit,
) = EchoCard {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        CardHeader(
            title = "开始回顾",
            titleColor = if (ended) EchoPalette.muted else EchoPalette.accent,
            status = when {
                // `starting` is checked before `ended`, so when both are true the status shows the
                // preparing text rather than the ended one.
                starting -> "准备中…"
                ended -> "已结束"
                else -> "未开始"
            },
            statusColor = EchoPalette.purple,
        )
        Spacer(Modifier.height(6.dp))
        MutedLine(
            "和 PC 版一样：点开始 → 一轮轮说或打字 → 结束。" +
                    "录的是这台手机的麦克风，不占电脑那支。",
            maxLines = 3,
        )
        Spacer(Modifier.height(8.dp))
        // Disabling while `starting` is true blocks repeat taps until the caller clears the flag.
        Button(onClick = onStart, enabled = !starting) {
            // 开始回顾按钮内容：忙时显示转圈 + "请求中…"。
            if (starting) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = EchoPalette.background,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("请求中…", fontSize = 13.sp)
                }
            } else {
                // Only `ended` picks between the two idle labels, so a finished session offers a
                // fresh start instead of the first-time prompt.
                Text(if (ended) "开始新的回顾" else "开始回顾（允许麦克风）")
            }
        }
        // 空白的提示不显示
        note?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            // The note gets more lines and the yellow color, which sets it apart from the fixed
            // hint lines.
            MutedLine(it, color = EchoPalette.yellow, maxLines = 5)
        }
        Spacer(Modifier.height(6.dp))
        MutedLine(
            "退路：不想开一场回顾时，也可以用上面的「车里口述」录一段" +
                "（一次性的，不进这场对话）。",
            maxLines = 4,
        )
    }
}
