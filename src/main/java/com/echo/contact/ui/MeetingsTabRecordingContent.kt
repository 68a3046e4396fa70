/*
 * Renders the meeting-recording card for the Meetings tab, picking a phone-recording view, a
 * server-side recording view or an idle view from the flags passed in. Header colours, status
 * lines and buttons are all derived from meeting, micState, owner and pendingSync, and mic errors
 * and meeting errors are shown separately. Clicks go back out through startPhoneMeeting,
 * stopPhoneMeeting with localCtx, or the view model's stopMeeting and toggleMeeting. Sync progress
 * and any stop note come last, below the buttons.
 */
package com.echo.contact.ui

import android.content.Context
import com.echo.contact.service.MeetingMicService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.data.dto.MeetingStatus
import com.echo.contact.service.MeetingOwner
import com.echo.contact.service.MicState
import com.echo.contact.service.PendingSyncSummary
import com.echo.contact.service.meetingOwnerNote
import com.echo.contact.service.meetingOwnerTrailing
import com.echo.contact.ui.theme.EchoPalette

@Composable
internal fun MeetingsHeader(
    meeting: MeetingStatus?,
    phoneRecording: Boolean,
    serverActive: Boolean,
    owner: MeetingOwner,
    micState: MicState,
    pendingSync: PendingSyncSummary,
    startPhoneMeeting: () -> Unit,
    localCtx: Context,
    vm: MainViewModel,
    note: String?
) {
    Column {
        // Red while any error is shown, purple while a recording is running, muted otherwise
        val recordingColor = if (micState.error.isNotBlank() || !meeting?.error.isNullOrBlank()) {
            EchoPalette.red
        } else if (phoneRecording || serverActive) {
            EchoPalette.purple
        } else {
            EchoPalette.muted
        }
        // Unlike recordingColor, this ignores errors, so the owner text on the right stays purple
        // while recording even when the title turns red.
        val recordingAccent = if (phoneRecording || serverActive) EchoPalette.purple else EchoPalette.muted
        CardHeader(
            title = "会议录音",
            dotColor = recordingColor,
            trailing = meetingOwnerTrailing(owner),
            trailingColor = recordingAccent
        )

        // phoneRecording is checked first, so when both flags are true only the phone view is
        // shown and the server owner note is skipped.
        if (phoneRecording) {
            Spacer(Modifier.height(4.dp))
            MutedLine("正在用**这台手机**的麦克风录音（声音先存手机里，网通就顺手传给 ECHO）", maxLines = 2)
            // ifBlank { null } turns an empty start time into null, so the line and its spacer are
            // left out rather than showing a bare label.
            micState.startedAt.ifBlank { null }?.let { startedAt ->
                Spacer(Modifier.height(2.dp))
                MutedLine("开始于 $startedAt", maxLines = 1)
            }
            meeting?.folder?.ifBlank { null }?.let { folder ->
                Spacer(Modifier.height(2.dp))
                MutedLine("ECHO 上这一场：$folder", maxLines = 1)
            }
        } else if (serverActive) {
            Spacer(Modifier.height(4.dp))
            MutedLine(
                meetingOwnerNote(
                    owner = owner,
                    confirmedSegments = (pendingSync.totalSegments - pendingSync.pendingSegments).coerceAtLeast(0),
                    totalSegments = pendingSync.totalSegments
                ),
                maxLines = 3
            )
            val serverFolder = meeting?.folder?.ifBlank { null }
            if (serverFolder != null) {
                Spacer(Modifier.height(2.dp))
                // The label depends on owner.isMine, while the folder value is the same in both
                // cases.
                MutedLine((if (owner.isMine) "ECHO 上这一场：" else "正在录：") + serverFolder, maxLines = 1)
            }
            // In this branch the start time comes from the meeting, whereas the phone branch reads
            // micState.startedAt.
            meeting?.startedAt?.ifBlank { null }?.let { startedAt ->
                Spacer(Modifier.height(2.dp))
                MutedLine("开始于 $startedAt", maxLines = 1)
            }
        }
        // The mic error is shown in every state, including while the phone is recording.
        micState.error.ifBlank { null }?.let { error ->
            Spacer(Modifier.height(4.dp))
            MutedLine(error, color = EchoPalette.red)
        }
        meeting?.error?.ifBlank { null }?.let { error ->
            if (!phoneRecording) {
                Spacer(Modifier.height(4.dp))
                MutedLine("上次错误：$error", color = EchoPalette.red)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // While the phone records, a red stop button and a switch calling vm.stopMeeting
            // replace the start button.
            if (phoneRecording) {
                Button(
                    onClick = { stopPhoneMeeting(localCtx) },
                    colors = ButtonDefaults.buttonColors(containerColor = EchoPalette.red)
                ) { Text("🛑 停止") }
                TextButton(onClick = { vm.stopMeeting() }) { Text("改用电脑录") }
            } else {
                Button(onClick = startPhoneMeeting) { Text("🎙 用手机录音") }
            }
            // The computer-recording toggle is shown in every state, next to whichever phone
            // buttons are present.
            TextButton(onClick = { vm.toggleMeeting() }) { Text("电脑录音") }
        }
        Spacer(Modifier.height(4.dp))
        MutedLine("「开始录音」录的是**这台手机**的麦克风，ECHO 只负责落盘/转写/存储（不再遥控电脑开麦）；每一段都先存在手机里 —— 网通就顺手传上去，连不上也照样录，联网后自动补传。", maxLines = 3)
        // Shown only when note is non-null, in yellow.
        note?.let {
            Spacer(Modifier.height(4.dp))
            MutedLine(it, color = EchoPalette.yellow)
        }
        // The sync block is always rendered, whether or not anything is recording.
        MeetingSyncBlock(
            pending = pendingSync,
            mic = micState,
            onSync = { MeetingMicService.syncNow(localCtx) }
        )
        // A blank stop note is skipped; otherwise it goes after the sync block, up to three lines.
        micState.stopNote.ifBlank { null }?.let { stopNote ->
            Spacer(Modifier.height(6.dp))
            MutedLine(stopNote, maxLines = 3, color = EchoPalette.yellow)
        }
    }
}

/** Ends the phone recording (tail sealed, uploaded, meeting stopped on the server). */
fun stopPhoneMeeting(ctx: Context) = MeetingMicService.stop(ctx)
