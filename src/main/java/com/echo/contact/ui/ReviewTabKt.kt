/*
 * Renders one day's review history in Compose, driven entirely by a ReviewHistoryDetail and
 * caller-supplied callbacks. The caller owns the speaking flag and the transient speak note, and
 * this view only reads them. Composition runs top to bottom with early returns: the header always
 * appears, then either an error line, an empty-day hint, or the scrollable list of turns.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.data.dto.ReviewHistoryDetail
import com.echo.contact.ui.theme.EchoPalette

// One day's review history: header with back and speak buttons, error or speak note, then the turns.
@Composable
private fun ReviewDayView(
    detail: ReviewHistoryDetail,
    speaking: Boolean,
    speakNote: String?,
    onSpeak: () -> Unit,
    onSpeakText: (String) -> Unit,
    onDismissSpeakNote: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
            }
            // weight(1f) gives the title column all leftover width, which keeps the back and speak
            // buttons pinned to the row's edges.
            Column(modifier = Modifier.weight(1f)) {
                Text(detail.date, style = MaterialTheme.typography.titleMedium)
                MutedLine(reviewDaySubtitle(detail.count, detail.vaultNoteExists))
            }
            // The whole-day speak button is enabled only for a successful load while nothing is
            // speaking, so a second playback request can't start mid-speech.
            IconButton(
                onClick = onSpeak,
                enabled = detail.ok && !speaking,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.VolumeUp,
                    contentDescription = "朗读全天回顾",
                )
            }
        }

        // A failed load shows only the error and stops here.
        if (!detail.ok) {
            Spacer(Modifier.height(8.dp))
            // A blank server error falls back to a fixed message, shown in red across at most
            // three lines.
            MutedLine(
                detail.error.ifBlank { "读不到这一天的回顾（服务端没给原因）" },
                color = EchoPalette.red,
                maxLines = 3,
            )
            return@Column
        }

        // A null or blank note composes nothing, not even its spacer.
        speakNote?.takeIf { it.isNotBlank() }?.let { note ->
            Spacer(Modifier.height(6.dp))
            SpeakNoteLine(note, onDismissSpeakNote)
        }
        Spacer(Modifier.height(8.dp))

        if (detail.turns.isEmpty()) {
            MutedLine(
                "这一天没有回顾记录。若是今天：返回后点「开始回顾」开始一场，第一条就会出现在这里。",
            )
            // An empty day never reaches the LazyColumn, so only this hint follows the header.
            return@Column
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys combine timestamp, raw log id and the text's hash, so turns sharing ts and
            // rawLogId still get distinct keys when their texts differ. Each turn forwards
            // onSpeakText to speak its own content.
            items(detail.turns, key = { it.ts + "|" + it.rawLogId + it.text.hashCode() }) { turn ->
                ReviewTurnItem(turn, onSpeakAll = onSpeakText)
            }
        }
    }
}
