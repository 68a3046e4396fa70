/*
 * A composable that is private to this file and turns one ReviewMessage into two stacked Text
 * lines.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// Draws a single review message row: the speaker label above the message text, both red when the message failed.
@Composable
private fun ReviewMessageRow(message: ReviewMessage) {
    // Full width with 4dp side padding; Start alignment keeps both lines on the leading edge,
    // which is mirrored in right-to-left layouts.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(message.speaker, color = if (message.failed) EchoPalette.Red else EchoPalette.Accent, style = MaterialTheme.typography.labelSmall)
        // Color.Unspecified makes Text take its colour from the style or surrounding content
        // colour, so only failed messages get a fixed colour.
        Text(message.text, color = if (message.failed) EchoPalette.Red else Color.Unspecified, style = MaterialTheme.typography.bodySmall)
    }
}
