/*
 * Shows a card reporting how many rounds the last session ran and noting those rounds now sit in
 * the day-grouped history below.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// Card that summarises the session that just ended.
@Composable
private fun ReviewLastSessionCard(session: ReviewSession) {
    EchoCard {
        Column {
            // The third argument interpolates session.rounds, so 3 shows as 本场 3 轮.
            CardHeader("刚才那一场", EchoPalette.Muted, "本场 ${session.rounds} 轮")
            Spacer(Modifier.height(6.dp))
            // Allows four lines for the note that the rounds go to the daily history, not the
            // instruction history.
            MutedLine(
                "这几轮已记入回顾历史：在下面的「历史回顾」里按天可见（不再重复进「指令」历史）。",
                maxLines = 4,
            )
        }
    }
}
