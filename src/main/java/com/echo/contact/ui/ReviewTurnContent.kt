/*
 * Renders one review turn as a vertical stack: a header row with the timestamp and status label,
 * then the brief, error, registry note and text sections. ReviewTurnContent holds the turn and a
 * speak callback and is invoked as a composable, so it must be called during composition. Each
 * later section appears only when its text is non-blank and brings its own 4 dp spacer, so omitted
 * sections leave no extra gaps.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.echo.contact.data.dto.ReviewTurn
import com.echo.contact.ui.theme.EchoPalette

internal class ReviewTurnContent(
    private val turn: ReviewTurn,
    private val onSpeakText: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier) {
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                MutedLine(turn.at, maxLines = 1)
                // The weighted spacer takes all leftover width, pushing the status label to the
                // row's end.
                Spacer(Modifier.weight(1f))
                // Label text and color both come from turn.status, so they always describe the
                // same status.
                val statusLabel = commandStatusLabel(turn.status)
                Text(
                    statusLabel,
                    color = commandStatusColor(turn.status),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            if (turn.brief.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the brief the remaining width, so long text wraps instead of
                    // pushing the play button off the row.
                    Text(
                        turn.brief, Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Reads the brief aloud
                    IconButton(onClick = { onSpeakText(turn.brief) }) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    }
                }
            }
            if (turn.error.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                MutedLine(turn.error, EchoPalette.red)
            }
            // Registry note is only shown when it has content
            val registryNote = reviewTurnRegistryNote(turn.registered).takeIf { it.isNotBlank() }

            if (registryNote != null) {
                Spacer(Modifier.height(4.dp))
                MutedLine(registryNote, EchoPalette.yellow, 3)
            }
            if (turn.text.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // A fixed prefix labels the text, and the whole line is capped at four lines.
                MutedLine("口述原文：" + turn.text, maxLines = 4)
            }
        }
    }
}
