/*
 * Renders the dictation card from state supplied by the caller, and reports taps back only through
 * onDone and onCancel. The header and the body pick their state in the same order: submitting
 * first, then recording, then idle. Below that, the transcript and the two notes each show on
 * their own test, whatever the state.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// The dictation card: shows the voice-recording state, the submitting state and the notes below them.
@Composable
fun DictationCard(
    recording: Boolean,
    recordMs: Long,
    submitting: Boolean,
    voiceText: String,
    submittingNote: String?,
    dictateNote: String?,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    EchoCard {
        Column {
            // The header colour and subtitle follow the same precedence. For example, recordMs
            // 12345 divided by 1000.0 is 12.345, which prints as 12.3 seconds. When idle, the
            // subtitle is empty and the text is muted.
            CardHeader(
                "车里口述",
                color = if (submitting) EchoPalette.purple else if (recording) EchoPalette.red else EchoPalette.muted,
                sub = if (submitting) "整理中…" else if (recording) "录音中 " + "%.1f".format(recordMs / 1000.0) + " 秒" else "",
                dot = if (recording) EchoPalette.red else EchoPalette.purple,
            )
            Spacer(Modifier.height(8.dp))
            // Because submitting is tested first, the Done and Cancel buttons stay hidden while
            // submitting, even if recording is still true. When both flags are false, no control
            // row is drawn.
            if (submitting) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("正在整理…（通常 2–3 分钟）", style = MaterialTheme.typography.bodySmall)
                }
            } else if (recording) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = onDone) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = null, Modifier.size(14.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("说完")
                    }
                    TextButton(onClick = onCancel) {
                        Icon(Icons.Filled.Cancel, contentDescription = null, Modifier.size(14.dp))
                        Spacer(Modifier.size(6.dp))
                        Text("取消")
                    }
                }
            }
            // isNotBlank keeps an empty or whitespace-only transcript from adding a spacer and a
            // bare prefix.
            if (voiceText.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                MutedLine("ECHO 听成：" + voiceText, maxLines = 4)
            }
            // Only null hides this note, so an empty string still adds the spacer and a line.
            if (submittingNote != null) {
                Spacer(Modifier.height(4.dp))
                MutedLine(submittingNote, EchoPalette.purple)
            }
            (dictateNote?.takeIf { it.isNotBlank() })?.let { note ->
                Spacer(Modifier.height(4.dp))
                // The dictate note shows only when it is non-null and not blank, and it always
                // comes last in the card.
                MutedLine(note, EchoPalette.yellow, 4)
            }
        }
    }
}
