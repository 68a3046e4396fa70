/*
 * The Meetings tab of the app. It observes the view model's meeting flows and the microphone
 * service's shared state, polls both every three seconds, and renders either the meeting list or
 * one selected meeting. A present detail, loading flag or detail note switches the whole tab to
 * the detail view, and an opened file in turn replaces that detail. All state lives in the view
 * model or the service; these composables only read it and send user actions back through
 * callbacks, while the helpers at the end format durations and map status strings to labels and
 * colours.
 */
package com.echo.contact.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import com.echo.contact.data.dto.MeetingLine
import com.echo.contact.data.dto.MeetingSpeaker
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.echo.contact.audio.MeetingAudio
import com.echo.contact.data.dto.MeetingDetail
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.MeetingOwner
import com.echo.contact.service.meetingOwnership
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Collects every flow the tab needs up front so that any change recomposes it, then picks between
 * the detail view and the list.
 */
@Composable
fun MeetingsTab(vm: MainViewModel) {
    val status by vm.status.collectAsState()

    // The status may not have arrived yet, so meeting is null until the first refresh returns one.
    val meeting = status?.meeting
    val meetings by vm.meetings.collectAsState()
    val note by vm.meetingsNote.collectAsState()
    val transcribe = vm.transcribe.collectAsState()
    val detail by vm.meetingDetail.collectAsState()
    val detailLoading by vm.meetingDetailLoading.collectAsState()
    val detailNote by vm.meetingDetailNote.collectAsState()
    val file by vm.meetingFile.collectAsState()
    val audioSeg by vm.audioSeg.collectAsState()
    val audioState by vm.audioState.collectAsState()
    val audioPlaying by vm.audioPlaying.collectAsState()

    // Local phone recording state, kept in the MeetingMicService companion.
    val localCtx = LocalContext.current
    val micState by MeetingMicService.state.collectAsState()
    val phoneRecording = micState.active
    val localDrafts by MeetingMicService.localDrafts.collectAsState()
    val pendingSync by MeetingMicService.pendingSummary.collectAsState()

    // Refresh the status and the local state every 3 seconds.
    LaunchedEffect(Unit) {
        // The loop lives as long as the tab is composed and is cancelled with it, including during
        // the delay. It sits above the early return for the detail view, so polling continues
        // while a meeting is open. loadLocalState runs on the IO dispatcher to keep it off the
        // main thread.
        while (true) { vm.refreshStatusNow(); withContext(Dispatchers.IO) { loadLocalState(localCtx) }; delay(3000) }
    }

    // For "record from phone" — RECORD_AUDIO is a runtime permission; request
    // it, then start.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) vm.startMeeting() }
    // Starts recording at once when RECORD_AUDIO is already granted; otherwise it asks first, and
    // the launcher's callback starts only on a grant, so a denial does nothing.
    val startPhoneMeeting = {
        val mic = android.Manifest.permission.RECORD_AUDIO
        if (localCtx.checkSelfPermission(mic) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            vm.startMeeting()
        else
            micPermissionLauncher.launch(mic)
    }

    // Drill into a selected meeting — show its content instead of the list.
    if (detail != null || detailLoading || detailNote != null) {
        // Callbacks that need the meeting id read it from detail at click time, so they do nothing
        // while detail is still null.
        MeetingDetailView(
            detail = detail, loading = detailLoading, note = detailNote,
            file = file, audioSeg = audioSeg, audioState = audioState,
            audioPlaying = audioPlaying,
            onBack = { vm.closeMeeting() }, onCloseFile = { vm.closeMeetingFile() },
            onOpenFile = { kind -> detail?.let { vm.loadMeetingFile(it.id, kind) } },
            onSpeak = { vm.speak(it) },
            onPlaySeg = { seg -> detail?.let { vm.playMeetingSegment(it.id, seg, it.segmentCount) } },
            onToggleAudio = { vm.toggleMeetingAudio() },
        )
        // The effect and the launcher are registered before this return, so they stay in place
        // whichever branch is shown.
        return
    }

    // Who owns the current meeting recording, if anyone.
    val serverActive = meeting?.active ?: false
    // A missing meeting becomes empty strings, so meetingOwnership always receives non-null
    // values.
    val meSrc = meeting?.source.orEmpty()
    val meCid = meeting?.clientId.orEmpty()
    val owner = meetingOwnership(
        serverActive, meSrc, meCid, local = localDrafts, localRecording = phoneRecording,
    )
    // Any owner other than NONE counts as recording from this phone, which is what the header is
    // told.
    val recordingFromThisPhone = owner != MeetingOwner.NONE

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { MeetingsHeader(meeting, phoneRecording, recordingFromThisPhone, owner, micState, pendingSync, startPhoneMeeting, localCtx, vm, note) }

        item { MeetingsDivider() }

        if (meetings.isEmpty()) {
            item { NoMeetingsHint() }
        } else {
            // Keying by id keeps each row's state attached to its meeting when the list changes.
            // LazyColumn requires these keys to be unique.
            items(meetings, key = { it.id }) { item ->
                MeetingRow(item, vm, transcribe)
            }
        }
    }
}

/** A selected meeting: title, time, status, file buttons, segment audio
 *  controls and transcript lines; or the text of an opened file. */
@Composable
private fun MeetingDetailView(
    detail: MeetingDetail?, loading: Boolean, note: String?,
    file: Pair<String, String>?, audioSeg: Int, audioState: String, audioPlaying: Boolean,
    onBack: () -> Unit, onCloseFile: () -> Unit, onOpenFile: (String) -> Unit,
    onSpeak: (String) -> Unit, onPlaySeg: (Int) -> Unit, onToggleAudio: () -> Unit,
) {
    // An opened file takes precedence over the meeting detail until onCloseFile clears it.
    if (file != null) {
        val (kind, text) = file
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onCloseFile) { BackIcon() }
                Text(fileKindLabel(kind), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { onSpeak(text) }) { SpeakIcon() }
            }
            Spacer(Modifier.height(8.dp))
            // The file text split into blocks (parseMeetingText).
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(parseMeetingText(text)) { block -> MeetingTextBlock(block) }
            }
        }
        return
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Column(Modifier.weight(1f)) {
                // A blank title falls back to the meeting name, and a fixed label is shown while
                // detail is null.
                val handle = detail?.title?.ifBlank { detail.name } ?: "会议"
                Text(handle, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                detail?.let {
                    val meta = buildString {
                        append(it.startedAt)
                        // Whole minutes and leftover seconds, truncated: a duration of 125.9 gives
                        // 2 minutes and 5 seconds.
                        if (it.durationSeconds > 0) append(" · ${(it.durationSeconds / 60).toInt()} 分 ${(it.durationSeconds % 60).toInt()} 秒")
                        if (it.segmentCount > 0) append(" · ${it.segmentCount} 段")
                    }
                    MutedLine(meta, maxLines = 2)
                }
            }
            detail?.let { Text(meetingStatusLabel(it.status), color = meetingStatusColor(it.status), style = MaterialTheme.typography.labelSmall) }
        }
        // While loading, only the header and a spinner show; the return skips the note, the error
        // and all content.
        if (loading) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(16.dp)); Spacer(Modifier.size(8.dp)); Text("正在读取…", style = MaterialTheme.typography.bodySmall) }
            return
        }
        note?.let { Spacer(Modifier.height(6.dp)); MutedLine(it, EchoPalette.yellow) }
        // With no detail, nothing past the note can be drawn, for example after a failed load that
        // only set a note.
        val d = detail ?: return
        if (d.error.isNotBlank()) {
            Spacer(Modifier.height(6.dp)); MutedLine(d.error, EchoPalette.red)
        }
        if (d.speakers.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            MutedLine("说话人：" + d.speakers.joinToString("、") { speakerLabel(it) })
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These kind strings are what onOpenFile passes to loadMeetingFile and what
            // fileKindLabel maps back to a title. The segments flag opens the topics file.
            if (d.hasSummary) TextButton(onClick = { onOpenFile("summary") }) { SummaryLabel() }
            if (d.hasSegments) TextButton(onClick = { onOpenFile("topics") }) { TopicsLabel() }
            if (d.hasTranscript) TextButton(onClick = { onOpenFile("transcript") }) { TranscriptLabel() }
        }

        if (d.segmentCount > 0) {
            // An audioSeg of 0 means no segment is loaded yet, so the controls show and step from
            // segment 1.
            val cur = if (audioSeg > 0) audioSeg else 1
            Spacer(Modifier.height(6.dp))
            EchoCard(container = EchoPalette.card2) {
                Column {
                    CardHeader("录音分段", if (audioPlaying) EchoPalette.red else EchoPalette.muted, MeetingAudio.label(cur, d.segmentCount))
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Steps back one segment, e.g. from 3 of 5 to 2. The button is disabled at
                        // segment 1, and the clamp also keeps the request at 1.
                        TextButton(onClick = { onPlaySeg(if (cur > 1) cur - 1 else 1) }, enabled = cur > 1) { PreviousSegmentLabel() }
                        // Pauses while playing and resumes when a segment is already loaded; only
                        // with nothing loaded does it start playback at segment 1.
                        Button(onClick = { if (audioPlaying) onToggleAudio() else if (audioSeg > 0) onToggleAudio() else onPlaySeg(1) }) { PlayPauseLabel(audioPlaying) }
                        // Steps forward one segment, disabled and clamped at the last one, so
                        // segmentCount is the highest segment ever requested.
                        TextButton(onClick = { onPlaySeg(if (cur < d.segmentCount) cur + 1 else d.segmentCount) }, enabled = cur < d.segmentCount) { NextSegmentLabel() }
                    }
                    // The player's own status text replaces the fixed hint whenever it is
                    // non-blank.
                    if (audioState.isNotBlank()) {
                        MutedLine(audioState, maxLines = 2)
                    } else {
                        MutedLine("一段一段听；主机上的原始录音不动")
                    }
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        // With no lines, the message depends on whether transcription is still running or the
        // meeting simply has no text.
        if (d.lines.isEmpty()) {
            MutedLine(if (d.transcribing) "正在转写…" else "这场没有可显示的正文。")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(d.lines, key = { it.id }) { line -> MeetingLineRow(line, onSpeak) }
            }
        }
    }
}

/**
 * Maps the three known file kinds to titles; any other kind is shown as its raw string.
 */
private fun fileKindLabel(kind: String): String = when (kind) {
    "summary" -> "纪要"
    "transcript" -> "转写原文"
    "topics" -> "主题"
    else -> kind
}

/**
 * Negative input is clamped to 0 and fractions are truncated. The hour field appears only from one
 * hour up: 65.4 gives 1:05 and 3725.0 gives 1:02:05.
 */
internal fun clock(seconds: Double): String {
    val s = seconds.toInt().coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, sec) else String.format("%d:%02d", m, sec)
}

/**
 * Matching is case-insensitive, so RUNNING and running give the same label. Several backend
 * spellings share one label, and an unknown status is shown as it came.
 */
fun meetingStatusLabel(status: String): String = when (status.lowercase()) {
    "", "idle", "pending" -> "待处理"
    "transcribing" -> "转写中"
    "transcribed" -> "已转写"
    "done", "completed" -> "已完成"
    "interrupted" -> "被中断"
    "error", "failed" -> "失败"
    "recording" -> "录音中"
    "running" -> "进行中"
    else -> status
}

/**
 * Groups statuses in the same way as meetingStatusLabel: finished ones are green, failures red,
 * interruptions yellow, active work purple, and pending or unknown ones muted.
 */
fun meetingStatusColor(status: String): Color = when (status.lowercase()) {
    "transcribed", "done", "completed" -> EchoPalette.green
    "error", "failed" -> EchoPalette.red
    "interrupted" -> EchoPalette.yellow
    "transcribing", "recording", "running" -> EchoPalette.purple
    else -> EchoPalette.muted
}

/** Refreshes the phone's pending-upload summary and local drafts that the header reads. */
fun loadLocalState(ctx: Context) {
    MeetingMicService.refreshPendingSummary(ctx)
}

fun speakerLabel(s: MeetingSpeaker): String = s.name.ifBlank { s.label }

@Composable
private fun MeetingsDivider() = HorizontalDivider(color = EchoPalette.border)

@Composable
private fun NoMeetingsHint() = MutedLine("还没有会议：用手机或电脑录一场，录完会出现在这里。")

@Composable
private fun BackIcon() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")

@Composable
private fun SpeakIcon() = Icon(Icons.AutoMirrored.Rounded.VolumeUp, contentDescription = "朗读")

@Composable
private fun SummaryLabel() = Text(fileKindLabel("summary"))

@Composable
private fun TopicsLabel() = Text(fileKindLabel("topics"))

@Composable
private fun TranscriptLabel() = Text(fileKindLabel("transcript"))

@Composable
private fun PreviousSegmentLabel() = Text("上一段")

@Composable
private fun PlayPauseLabel(playing: Boolean) = Text(if (playing) "暂停" else "播放")

@Composable
private fun NextSegmentLabel() = Text("下一段")

// The bold and list markers of MeetingTextBlocks.kt are blank in the source, so its renderers
// (MeetingBlock, DialogueLine) can't be used; blocks and lines are shown as plain text.

/** One block of a meeting file. */
@Composable
private fun MeetingTextBlock(block: Block) = when (block) {
    is Block.Heading -> Text(block.text, style = MaterialTheme.typography.titleSmall)
    is Block.Bullet -> Text(block.text, style = MaterialTheme.typography.bodySmall)
    is Block.Ordered -> Text("${block.index}. ${block.text}", style = MaterialTheme.typography.bodySmall)
    is Block.Paragraph -> Text(block.text, style = MaterialTheme.typography.bodySmall)
    else -> HorizontalDivider(color = EchoPalette.border)
}

/** One transcript line, "speaker: text"; a tap reads the text aloud. */
@Composable
private fun MeetingLineRow(line: MeetingLine, onSpeak: (String) -> Unit) =
    Text("${line.speakerLabel}: ${line.text}", Modifier.clickable { onSpeak(line.text) }, style = MaterialTheme.typography.bodySmall)
