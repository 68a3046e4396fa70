/*
 * Renders one meeting as a column with a title row and status, an optional metadata line, speaker
 * names, and a button that opens the item through MeetingsTabOpenAction. Below that it shows live
 * transcription progress and any error. Progress is read from transcribeState, a map shared by all
 * rows, so a row updates when that map's value changes. Each optional line is emitted only when
 * its data is present, and its spacer comes with it, so absent parts leave no gaps.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.data.dto.TranscribeProgress
import com.echo.contact.ui.theme.EchoPalette

@Composable
internal fun MeetingRow(
    item: MeetingItem,
    model: MainViewModel,
    transcribeState: State<Map<String, TranscribeProgress>>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to name when the title is blank, and weight(1f) gives the title the
            // leftover width so the status label on the right stays visible.
            Text(text = item.title.ifBlank { item.name }, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.size(8.dp))
            // While transcribing is set, a fixed label replaces whatever meetingStatusLabel would
            // give for the status.
            if (item.transcribing) Text("转写中", style = MaterialTheme.typography.labelSmall, color = EchoPalette.Purple)
            else Text(meetingStatusLabel(item.status), style = MaterialTheme.typography.labelSmall, color = meetingStatusColor(item.status))
        }
        // Each part adds its " · " separator only when something is already in the buffer, so
        // missing parts never leave a leading or doubled separator.
        val meta = buildString {
            item.startedAt?.takeIf { it.isNotBlank() }?.let { append(it) }
            if (item.durationSeconds > 0) {
                if (isNotEmpty()) append(" · ")
                // Minutes and seconds are each truncated by toInt(), so 125 seconds gives 2 and 5.
                append("${(item.durationSeconds / 60).toInt()} 分 ${(item.durationSeconds % 60).toInt()} 秒")
            }
            if (item.segments > 0) {
                if (isNotEmpty()) append(" · ")
                append("${item.segments} 段")
            }
            if (item.hasSummary) {
                if (isNotEmpty()) append(" · ")
                append("有纪要")
            }
        }
        // An empty buffer means no part applied, so both the spacer and the line are skipped.
        if (meta.isNotEmpty()) {
            Spacer(Modifier.height(3.dp)); MutedLine(meta, maxLines = 2)
        }
        if (item.speakerNames.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            MutedLine("说话人：${item.speakerNames.joinToString("、")}", maxLines = 1)
        }
        Spacer(Modifier.height(2.dp))
        TextButton(onClick = { MeetingsTabOpenAction(model, item) }) {
            Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("查看")
        }
        if (item.transcribing) {
            // Progress may be keyed by meeting id or by meeting name
            val p = transcribeState.value[item.id.toString()] ?: transcribeState.value[item.name]
            Spacer(Modifier.height(4.dp))
            MutedLine(
                if (p == null) "转写中…" else buildString {
                    append(p.phase.ifBlank { "转写中" })
                    // The index/total counter appears only when the total is known to be above
                    // zero.
                    if (p.segTotal > 0) append(" ${p.segIndex}/${p.segTotal}")
                    append(" ${p.percent}%")
                    if (p.detail.isNotBlank()) append(" · ${p.detail}")
                },
                color = EchoPalette.Purple,
                maxLines = 2
            )
        }
        // A null or blank error adds nothing, spacer included.
        item.error?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(3.dp)); MutedLine(it, color = EchoPalette.Red, maxLines = 2)
        }
    }
}
