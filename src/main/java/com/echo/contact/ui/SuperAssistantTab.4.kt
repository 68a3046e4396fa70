/*
 * Builds the meeting card body from a HomeCardSpec and the recorder's MicState. Starting goes
 * through the caller's onStart, while stopping calls MeetingMicService.stop directly.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.MicState
import com.echo.contact.ui.theme.EchoPalette

/*
 * The Super Assistant tab.
 */

// ── Meeting card ────────────────────────────────────────────────────────────
// Status line, start/stop buttons for the meeting recorder, then any error
// (red) or stop note (yellow) that is not blank.

@Composable
internal fun MeetingCardBody(card: HomeCardSpec, mic: MicState, onStart: () -> Unit) {
    // The context is read here during composition because the stop click lambda runs later,
    // outside composition, where LocalContext.current cannot be read.
    val ctx = LocalContext.current
    MutedLine(meetingCardLine(mic.active, mic.elapsedSeconds, mic.paused), maxLines = 1)
    Spacer(Modifier.height(4.dp))
    // Buttons keep the order of card.buttons. Other actions render nothing, and a card listing
    // both actions shows both.
    for (b in card.buttons) {
        when (b.action) {
            HomeAction.START_MEETING -> Button(
                onStart, Modifier.fillMaxWidth().height(48.dp),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text(b.label) }
            HomeAction.STOP_MEETING -> Button(
                { MeetingMicService.stop(ctx) }, Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = EchoPalette.red),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text(b.label) }
            else -> {}
        }
    }
    // ifBlank turns empty or whitespace-only text into null, so ?.let skips both the spacer and
    // the line. For example, "  " adds nothing.
    mic.error.ifBlank { null }?.let {
        Spacer(Modifier.height(4.dp))
        MutedLine(it, EchoPalette.red, 1)
    }
    mic.stopNote.ifBlank { null }?.let {
        Spacer(Modifier.height(4.dp))
        MutedLine(it, EchoPalette.yellow, 1)
    }
}
