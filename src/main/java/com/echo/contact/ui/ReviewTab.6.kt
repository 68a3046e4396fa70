/*
 * Renders the daily review status card from the review state and summary it is given, holding no
 * state of its own. The review flags and today's counts pick one badge. The last brief, or a
 * fallback line, goes under the header, followed by any result note and a speak note that can be
 * dismissed. The button row and the stop-review action only report clicks through the callbacks,
 * so the caller owns speaking, refreshing and stopping; the speaking flag decides which of the
 * speech controls can be used.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSummary
import com.echo.contact.ui.theme.EchoPalette

// Daily review status card: state badge, last brief, notes and speak controls.
@Composable
private fun ReviewStatusCard(
    review: DailyReviewState?,
    summary: DailyReviewSummary?,
    note: String?,
    speakNote: String?,
    speaking: Boolean,
    onSpeak: () -> Unit,
    onRefresh: () -> Unit,
    onStop: () -> Unit,
    onStopHost: () -> Unit,
    onDismissSpeakNote: () -> Unit,
) {
    // A null review counts as not running, not enabled and not ready, and a null summary counts as
    // zero turns and zero failures.
    val running = review?.running == true
    val enabled = review?.enabled == true
    val ready = review?.ready == true
    val todayTurns = summary?.todayTurns ?: 0
    val todayFailed = summary?.todayFailed ?: 0

    // 状态标签及其颜色
    val (badgeText, badgeColor) = when {
        // Branch order decides the badge: running wins over everything, then disabled, then not
        // ready. For example, 3 turns with 1 failure on a ready review gives the yellow "3 rounds
        // (1 failed)" badge, and with 0 failures it gives the green one.
        running -> "进行中" to EchoPalette.purple
        !enabled -> "未启用" to EchoPalette.muted
        !ready -> "未就绪" to EchoPalette.yellow
        todayTurns > 0 && todayFailed > 0 -> "今天已回顾 ${todayTurns} 轮（${todayFailed} 轮失败）" to EchoPalette.yellow
        todayTurns > 0 -> "今天已回顾 ${todayTurns} 轮" to EchoPalette.green
        else -> "今天还没回顾" to EchoPalette.muted
    }

    EchoCard {
        Column {
            CardHeader("每日回顾", badgeColor, badgeText, badgeColor)
            // 未就绪：在下面提示 reason
            if (!ready) {
                // The reason is shown only while not ready and only when it is not blank, so a
                // ready review hides any leftover reason.
                review?.reason?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    MutedLine(it)
                }
            }
            // 末次回顾简报
            summary?.lastBrief?.takeIf { it.isNotBlank() }?.let { brief ->
                Spacer(Modifier.height(6.dp))
                // lastAt only becomes a prefix followed by a full-width space; when it is null the
                // prefix is empty and the brief stands alone.
                val header = summary?.lastAt?.let { "$it　" }.orEmpty()
                Text(
                    text = header + brief,
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoPalette.muted,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
            } ?: run {
                // This runs when the brief is missing or blank. A loaded summary with no brief
                // gets the plain no-record line, while a null summary means nothing was read yet
                // and gets the yellow hint to refresh or check the connection.
                if (summary != null) {
                    Spacer(Modifier.height(6.dp))
                    MutedLine("还没有回顾记录。")
                } else {
                    Spacer(Modifier.height(6.dp))
                    MutedLine("还没读到回顾状态（点「刷新」或检查与电脑的连接）", EchoPalette.yellow)
                }
            }
            // 操作结果的提示
            note?.let {
                Spacer(Modifier.height(4.dp))
                MutedLine(it, EchoPalette.yellow)
            }
            // 朗读提示，可点掉收起
            speakNote?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                SpeakNoteLine(it, onDismissSpeakNote)
            }

            Spacer(Modifier.height(8.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = onSpeak,
                    enabled = !summary?.lastBrief.isNullOrBlank() && !speaking,
                ) {
                    when {
                        // Once today has at least one turn, the label changes to the read-it-again
                        // wording.
                        todayTurns > 0 -> Text("再口述一遍")
                        else -> Text("手机播报")
                    }
                }
                // 朗读中显示「停止」
                if (speaking) {
                    // Stop appears only while speaking, when speak is disabled, so only one of the
                    // two can be pressed at a time.
                    TextButton(onClick = onStop) { Text("停止") }
                }
                TextButton(onClick = onRefresh) { Text("刷新") }
            }
            if (running) {
                // 回顾进行中时可停止
                Spacer(Modifier.height(4.dp))
                // Stopping the host review is offered only while the review reports running.
                TextButton(onClick = onStopHost) { Text("停止回顾") }
            }
            Spacer(Modifier.height(4.dp))
            // This hint is shown in every state, after all other content.
            MutedLine("点上面的「开始回顾」开始一场：一轮轮说或打字，和 PC 版一样。")
        }
    }
}
