/*
 * Shows the meeting recording screen from the shared MeetingMicService.state flow and the view
 * model's meeting note, and offers pause, resume, finish, sync and info actions. A one-second
 * clock tick feeds elapsedLabel, which prefers wall-clock time since the start over the service's
 * own seconds counter. The screen keeps the display awake while shown. It closes itself once a
 * recording it has seen running becomes inactive. The top-level helpers are pure functions that
 * build the screen's labels and compute layout heights from the constants above.
 */
package com.echo.contact.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.echo.contact.service.MeetingMicService
import android.content.Context
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Used both for the action button height and in the recordingButtonsVisible height check, so the
 * two stay in step.
 */
const val RECORDING_BUTTON_HEIGHT_DP = 56
/**
 * Fixed part of the text-area height that recordingTextAreaDp adds the per-line heights to.
 */
const val RECORDING_BASE_AREA_DP = 394
const val RECORDING_CHROME_AREA_DP = 246
const val RECORDING_LINE_DP = 16
/**
 * Caps applied to the status Text and to the error MutedLine, and matching values are meant to be
 * passed to the layout helpers.
 */
const val RECORDING_STATUS_MAX_LINES = 1
const val RECORDING_ERROR_MAX_LINES = 2

/** 本地 ISO 时间（2024-01-01T10:00:00.123）转时刻；解析不了返回 null。 */
private fun epochOfLocal(iso: String): Long? = try {
    // Parsing only accepts an ISO local date-time with no offset, and the device's current zone
    // turns it into an instant. Any parse failure, including an empty string, ends up in the catch
    // below.
    LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
} catch (_: Exception) {
    null
}

/**
 * The screen must not close merely because it opened while the mic was idle, so it only closes
 * after a true-to-false change of mic.active.
 */
@Composable
fun MeetingRecordingScreen(vm: MainViewModel) {
    val note by vm.meetingsNote.collectAsState()
    val mic by MeetingMicService.state.collectAsState()
    val ctx = LocalContext.current
    // 录音界面显示期间保持屏幕常亮。
    val view = LocalView.current
    // Starts as the current active flag, so a screen opened during recording already counts as
    // having seen it.
    var sawRecording by remember { mutableStateOf(mic.active) }
    LaunchedEffect(mic.active) {
        if (mic.active) sawRecording = true
        else if (sawRecording) vm.closeRecordingScreen()
    }
    // Keyed on Unit, so this runs once per entry into composition, and onDispose turns the flag
    // off again when the screen leaves.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    val paused = mic.paused
    val accent = if (paused) EchoPalette.yellow else EchoPalette.red
    var showInfo by remember { mutableStateOf(false) }
    // 录音中每秒刷新一次当前时刻，供按开始时刻计算时长。
    var nowTick by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on mic.active, so the loop is cancelled when recording stops and nowTick keeps its
    // last value.
    LaunchedEffect(mic.active) {
        if (!mic.active) return@LaunchedEffect
        while (true) { nowTick = System.currentTimeMillis(); delay(1000) }
    }

    Surface(Modifier.fillMaxSize(), color = EchoPalette.bg) {
        Column(Modifier.fillMaxSize().padding(20.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                TextButton(onClick = { vm.closeRecordingScreen() }) {
                    Text("◁ 返回", color = EchoPalette.ink,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                }
                Spacer(Modifier.weight(1f))
                // The sync button appears only while segments are waiting and is disabled during
                // an upload.
                if (mic.syncPending > 0) {
                    TextButton(onClick = { syncPending(ctx) }, enabled = !mic.syncBusy) {
                        Text(if (mic.syncBusy) "传…" else "补${mic.syncPending}", color = EchoPalette.ink,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                    }
                }
                IconButton(onClick = { showInfo = true }) {
                    Icon(Icons.Rounded.Info, null, tint = EchoPalette.ink)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(recordingTitle(paused), color = accent, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(18.dp))
            Text(elapsedLabel(mic.elapsedSeconds, mic.startedAt, nowTick), fontWeight = FontWeight.Light,
                style = MaterialTheme.typography.displaySmall)
            // A zero segment length yields a blank string, which hides the spacer and the line
            // together.
            segmentProgressText(mic.segmentElapsedSeconds, mic.segmentSeconds).takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(2.dp))
                MutedLine(it, maxLines = 1)
            }
            Spacer(Modifier.height(4.dp))
            // The cached count is the pending plus the confirmed segments, and pending is also
            // shown separately. For example, 3 pending and 5 confirmed give "已缓存 8 段 · 3 段待传".
            Text(recordingStatusLine(mic.syncPending + mic.syncConfirmed, mic.syncPending), color = EchoPalette.muted,
                maxLines = RECORDING_STATUS_MAX_LINES, style = MaterialTheme.typography.bodyMedium)
            mic.error.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                MutedLine(it, EchoPalette.red, RECORDING_ERROR_MAX_LINES)
            }
            Spacer(Modifier.height(28.dp))
            // 实时音量条。
            Box(
                Modifier.fillMaxWidth().height(RECORDING_LEVEL_BAND_DP.dp)
                    .clip(RoundedCornerShape(18.dp)).background(EchoPalette.card2)
                    .padding(horizontal = 18.dp, vertical = RECORDING_LEVEL_PADDING_DP.dp),
                contentAlignment = Alignment.Center
            ) {
                RecordingLevelMeter(rawLevel = mic.level, paused = paused, sessionKey = mic.startedAt)
            }
            Spacer(Modifier.height(10.dp))
            // This weighted spacer takes up the free height, which pushes the button row to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) {
                // The current paused flag is passed along so the handler knows which direction to
                // toggle.
                OutlinedButton({ toggleRecording(ctx, paused) }, Modifier.weight(1f).height(RECORDING_BUTTON_HEIGHT_DP.dp)) {
                    Icon(if (paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp)); Text(if (paused) "恢复" else "暂停")
                }
                Button({ finishRecording(ctx, vm) }, Modifier.weight(1f).height(RECORDING_BUTTON_HEIGHT_DP.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = EchoPalette.red)) {
                    Icon(Icons.Rounded.Done, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp)); Text("结束")
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        // The lines are rebuilt on each recomposition while the dialog is open, so they reflect
        // the latest mic state and note.
        if (showInfo) {
            val infoLines = recordingInfoLines(
                paused = paused,
                syncNote = mic.syncNote,
                formatNote = mic.formatNote,
                note = note,
                segmentSeconds = mic.segmentSeconds,
            )
            AlertDialog(
                onDismissRequest = { showInfo = false },
                confirmButton = { TextButton({ showInfo = false }) { Text("知道了") } },
                title = { Text("录音须知") },
                text = { Column { infoLines.forEach { Text(it) } } },
            )
        }
    }
}

/**
 * Blank or unparseable start times give the "--:--" placeholder. A start in the future is clamped
 * to zero seconds.
 */
fun elapsedText(startedAt: String?, now: Long = System.currentTimeMillis()): String {
    val start = startedAt?.trim().orEmpty()
    if (start.isEmpty()) return "--:--"
    return epochOfLocal(start)?.let { elapsedTextOf((maxOf(0, (now - it) / 1000)).toDouble()) } ?: "--:--"
}

fun elapsedTextOf(seconds: Double): String {
    // toLong truncates fractions and negatives become 0. For example, 3725.9 gives h=1, m=2, s=5,
    // so "1:02:05", and 59.9 gives "00:59".
    val total = maxOf(0, seconds.toLong())
    val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * 计时优先按开始时刻到 now 计算，与服务给的秒数取大者；拿不到开始时刻就退回
 * 服务给的秒数，再没有才显示占位。
 */
fun elapsedLabel(stateSeconds: Double, startedAt: String?, now: Long): String {
    // A null or blank start trims to an empty string, which fails to parse, so byClock becomes
    // null.
    val start = startedAt?.trim().orEmpty()
    val byClock = epochOfLocal(start)?.let { maxOf(0.0, (now - it) / 1000.0) }
    if (byClock == null) return if (stateSeconds > 0) elapsedTextOf(stateSeconds) else "--:--"
    // The larger source wins. For example, if stateSeconds is 65.4 and the start was 70 s ago, the
    // label shows "01:10".
    return elapsedTextOf(maxOf(maxOf(0.0, stateSeconds), byClock))
}

fun segmentProgressText(segmentElapsedSeconds: Double, segmentSeconds: Int): String {
    // A zero or negative segment length means there is no segment progress to show, and the caller
    // hides the empty result.
    if (segmentSeconds <= 0) return ""
    // The elapsed time is kept inside the segment. For example, 612 s in a 600 s segment shows "本段
    // 10:00 / 10:00".
    val elapsed = segmentElapsedSeconds.coerceIn(0.0, segmentSeconds.toDouble())
    return "本段 ${elapsedTextOf(elapsed)} / ${elapsedTextOf(segmentSeconds.toDouble())}"
}

fun recordingTitle(paused: Boolean): String = if (paused) "已暂停 · 时长在累计" else "录音中"

fun recordingInfoLines(
    paused: Boolean,
    syncNote: String,
    formatNote: String,
    note: String?,
    segmentSeconds: Int = 0,
): List<String> = buildList {
    add("返回只关这个界面，不停录音；要停就按「结束」。")
    // A positive segment length is formatted into the lag note. Otherwise the fixed default text
    // is used.
    add("声音来自这台手机的麦克风：每段先存在手机里，网通就顺手传给电脑（${if (segmentSeconds > 0) "最多滞后一个段长（当前 ${elapsedTextOf(segmentSeconds.toDouble())}）" else "最多滞后一个段长（默认 10:00）"}），不通就留着、联网后自动补传。")
    if (paused) add("已暂停：这段写空白，时长照常累计、段照常在封；恢复后接着录。")
    add("结束时手机把剩下的段补齐（不足一段补成尾段），ECHO 收尾后才开始转写。")
    // The optional service notes and the view-model note are appended in this order, and blank
    // ones are skipped.
    if (syncNote.isNotBlank()) add(syncNote)
    if (formatNote.isNotBlank()) add(formatNote)
    if (!note.isNullOrBlank()) add(note)
}

/**
 * With 0 cached and 0 pending, only the base phrase remains.
 */
fun recordingStatusLine(cached: Int, pending: Int): String = buildString {
    append("本机录音中")
    if (cached > 0) append(" · 已缓存 $cached 段")
    if (pending > 0) append(" · $pending 段待传")
}

/**
 * The buttons count as visible when the text area plus one button height fits the screen. For
 * example, 1 status line and 2 error lines give 394 + 3·16 = 442, plus 56 = 498, which must be ≤
 * screenHeightDp.
 */
fun recordingButtonsVisible(screenHeightDp: Int, statusLines: Int, errorLines: Int = 0): Boolean =
    recordingTextAreaDp(statusLines, errorLines) + RECORDING_BUTTON_HEIGHT_DP <= screenHeightDp

/**
 * Negative line counts are treated as zero, so the result is never below the base area.
 */
fun recordingTextAreaDp(statusLines: Int, errorLines: Int = 0): Int =
    RECORDING_BASE_AREA_DP +
        (statusLines.coerceAtLeast(0) + errorLines.coerceAtLeast(0)) * RECORDING_LINE_DP

/** Uploads the cached segments now. */
fun syncPending(ctx: Context) = MeetingMicService.syncNow(ctx)

/** Pauses a running recording, or resumes a paused one. */
fun toggleRecording(ctx: Context, paused: Boolean) = MeetingMicService.setPaused(ctx, !paused)

/** Ends the phone recording: the tail is sealed and uploaded; the screen closes once it stops. */
fun finishRecording(ctx: Context, vm: MainViewModel) = MeetingMicService.stop(ctx)
