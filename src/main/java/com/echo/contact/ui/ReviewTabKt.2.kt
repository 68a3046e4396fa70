/*
 * Builds the card shown while a review is in progress from shared card helpers and palette colors.
 * All state arrives as parameters, and the only user action is handed back through onEnd.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// Draws the running-review card: header, progress line, end button and optional notes.
@Composable
private fun ReviewRunningCard(
    session: ReviewSession,
    todayTurns: Int,
    note: String?,
    roundNote: String?,
    roundBusy: Boolean,
    onEnd: () -> Unit,
) {
    EchoCard {
        CardHeader("回顾进行中", color = EchoPalette.purple)
        Spacer(Modifier.height(4.dp))
        // The progress text comes from reviewRunningLine, given today's turn count and the
        // session's rounds, and is clipped to two lines.
        MutedLine(reviewRunningLine(todayTurns, session.rounds), color = EchoPalette.purple, maxLines = 2)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // End is disabled while roundBusy is true, so a review cannot be ended mid-round, and
            // the hint beside it switches to match.
            Button(onEnd, enabled = !roundBusy) { Text("结束回顾") }
            MutedLine(
                if (roundBusy) "这一轮正在整理…"
                else "说一轮 / 打一句，ECHO 回一轮 —— 和 PC 版一样。",
                maxLines = 2,
            )
        }
        // Null or blank notes are dropped, so the spacer and line appear only when there is
        // visible text; note = "  " shows nothing.
        note.takeIf { !it.isNullOrBlank() }?.let {
            Spacer(Modifier.height(6.dp)); MutedLine(it, color = EchoPalette.yellow, maxLines = 5)
        }
        // The same rule applies to the per-round note, with a smaller gap and at most four lines.
        roundNote.takeIf { !it.isNullOrBlank() }?.let {
            Spacer(Modifier.height(4.dp)); MutedLine(it, color = EchoPalette.yellow, maxLines = 4)
        }
    }
}
