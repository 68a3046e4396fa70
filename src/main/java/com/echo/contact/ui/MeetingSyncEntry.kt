/*
 * The panel's state is held as one value whose equality covers every constructor field, so any
 * change gives an unequal entry.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.echo.contact.service.MeetingDraftStore
import com.echo.contact.service.MicState
import com.echo.contact.service.OfflinePhase
import com.echo.contact.service.PendingSyncSummary
import com.echo.contact.ui.theme.EchoPalette
import java.time.LocalDateTime

/**
 * 同步面板渲染需要的全部数据,一次算好、整体替换。
 */
data class MeetingSyncEntry(
    val visible: Boolean,           // 面板本身要不要显示
    val pendingSegments: Int,
    val drafts: Int,
    val title: String,
    val progress: String,
    val note: String,
    val earliestLabel: String,
    val action: MeetingSyncAction,
    val buttonLabel: String,
    val failed: Boolean,
    val waiting: Boolean,
) {
    /**
     * busy is derived from action, so it is true only while SYNCING.
     */
    val busy: Boolean get() = action == MeetingSyncAction.SYNCING
}

/*
 * Merges the saved pending-upload summary with the live MicState sync progress into one display
 * model, then draws it as a card. meetingSyncEntry takes the larger of each count from the two
 * sources and picks the title, progress line, note and button state from the sync phase. It relies
 * on syncReasonText for failure wording and on meetingStartLabel for the earliest-start label.
 * MeetingSyncBlock rebuilds that entry on every composition and draws nothing when the entry is
 * not visible. Its button goes through dispatchMeetingSync, so only SYNC_NOW calls the sync
 * callback.
 */
/**
 * 待补传入口聚合。
 *
 * - 两个来源取大：本地落盘清单（PendingSyncSummary）与 MicState 的同步进度。
 * - 按钮只在「还有段待传」且「不在补传中」时可按。
 */
fun meetingSyncEntry(pending: PendingSyncSummary, mic: MicState): MeetingSyncEntry {
    // Either source alone can keep the entry visible: if the summary reports 3 pending and
    // MicState reports 0, pend is 3.
    val pend = maxOf(pending.pendingSegments, mic.syncPending)
    val drafts = maxOf(pending.drafts, mic.syncDrafts)
    // 总段数至少覆盖：落盘清单 / MicState 自报 / 已确认数 + 待传数
    val total = maxOf(pending.totalSegments, mic.syncTotal, mic.syncConfirmed + pend)
    val confirmed = mic.syncConfirmed.coerceAtMost(total)
    // This is the 1-based number of the segment in flight. With 4 confirmed of 10, it is 5. The
    // cap keeps it at 1 when total is 0, and at total rather than total+1 once every segment is
    // confirmed.
    val current = (confirmed + 1).coerceAtMost(maxOf(total, 1))
    val uploading = mic.syncPhase == OfflinePhase.UPLOADING
    val waiting = mic.syncPhase == OfflinePhase.WAITING_MEETING_END
    // WAITING_UPLOAD also counts as failed, so it gets red styling and the retry label.
    val failed = mic.syncPhase == OfflinePhase.FAILED || mic.syncPhase == OfflinePhase.UNREACHABLE ||
        mic.syncPhase == OfflinePhase.WAITING_UPLOAD
    // DONE counts only when it carries a note, so a silent finish with nothing pending hides the
    // card.
    val finished = mic.syncPhase == OfflinePhase.DONE && mic.syncNote.isNotBlank()
    // 有待传段，或刚传完还有结果说明要显示
    val visible = pend > 0 || finished

    // Branch order sets priority: uploading beats waiting, and both beat the plain pending count.
    // The last branch only shows when the card is visible because of a finished note.
    val title = when {
        uploading && total > 0 -> "正在同步 · 已传 $confirmed/$total 段（第 $current 段）"
        uploading -> "正在同步…"
        waiting && pend > 0 -> "待上传 $pend 段 · 等电脑那场结束"
        pend > 0 -> "待上传 $pend 段"
        else -> "全部已上传"
    }
    val progressLine = when {
        uploading && total > 0 -> "已传 $confirmed / 共 $total 段；正在传第 $current 段"
        // This uses the raw mic.syncConfirmed, not the capped value, and only appears once at
        // least one segment has been confirmed.
        !uploading && pend > 0 && mic.syncConfirmed > 0 -> "已传 ${mic.syncConfirmed} 段，还剩 $pend 段"
        else -> ""
    }
    // Waiting is checked before failed, so the neutral wait text wins over any failure wording.
    val note = when {
        // 电脑会议还在录：等那场结束再接着传
        waiting ->
            "电脑上那场会还在录：等它结束就会接着传（不会抢占它的录音）"
        uploading -> "这一段传完会接着传后面的；App 关掉音频也不会丢，下次接着传"
        failed -> syncReasonText(mic.syncPhase, mic.syncNote, pend)
        finished -> mic.syncNote
        // The still-recording hint appears only when no phase-specific note applies.
        pending.recordingDrafts > 0 ->
            "其中 ${pending.recordingDrafts} 场还在录：只会传已经录好的段，收尾（开始转写）要等你按结束"
        else -> ""
    }
    // NONE hides the button row entirely. SYNCING keeps the button but disables it.
    val action = when {
        pend <= 0 -> MeetingSyncAction.NONE
        uploading -> MeetingSyncAction.SYNCING
        else -> MeetingSyncAction.SYNC_NOW
    }
    // The label is chosen apart from the action. A failed phase with nothing pending still gets
    // the retry label, but NONE means no button is drawn.
    val label = when {
        uploading -> "同步中…"
        failed -> "重试同步"
        else -> "现在同步"
    }
    return MeetingSyncEntry(
        visible = visible,
        pendingSegments = pend,
        drafts = drafts,
        title = title,
        progress = progressLine,
        note = note,
        earliestLabel = meetingStartLabel(pending.earliestStartedAt),
        action = action,
        buttonLabel = label,
        failed = failed,
        waiting = waiting,
    )
}

/** 失败原因人话化：413 说「太大」，服务端拒的说「服务器拒收」，离线用「连不上 ECHO」口径。 */
internal fun syncReasonText(phase: OfflinePhase, note: String, pendingSegments: Int): String {
    // 电脑会议还在录 —— 不是失败，是等它结束的自然等待，中性措辞
    if (phase == OfflinePhase.WAITING_MEETING_END) {
        return "电脑上那场会还在录：等它结束就会接着传（不抢占它的录音）"
    }
    // The checks run in order. "413" comes first so that a note such as "HTTP 413" gets the
    // too-large message instead of the generic HTTP 4 rejection.
    val raw = note.trim()
    return when {
        "413" in raw -> "这一段太大，被中继/服务器拒收（HTTP 413）：音频还在手机里，可以再传一次"
        phase == OfflinePhase.UNREACHABLE || "连不上" in raw || "探活" in raw ->
            "没网 / 连不上 ECHO：音频都在手机里，有网再点「重试同步」"
        "HTTP 4" in raw || "服务端拒" in raw -> "服务器拒收：$raw"
        // Any other non-blank note is shown exactly as written.
        raw.isNotBlank() -> raw
        // note 为空但仍有待传段：提示用户重试
        pendingSegments > 0 -> "还没传上去（这次没拿到原因）：点「重试同步」再试一次"
        else -> ""
    }
}

/** 把 ISO 开始时间转成「MM-dd HH:mm」；解析不了就原样返回。 */
internal fun meetingStartLabel(iso: String): String {
    val s = iso.trim()
    if (s.isEmpty()) return ""
    return try {
        // Parsing uses MeetingDraftStore.ISO. Single-digit month, day, hour and minute are
        // zero-padded to two digits.
        val t = LocalDateTime.parse(s, MeetingDraftStore.ISO)
        "%02d-%02d %02d:%02d".format(t.monthValue, t.dayOfMonth, t.hour, t.minute)
    } catch (_: Exception) {
        // Any parse failure returns the trimmed input, so the label is never lost.
        s
    }
}

/** 只有 SYNC_NOW 才调用 syncNow 并返回 true；其余动作返回 false。 */
fun dispatchMeetingSync(action: MeetingSyncAction, syncNow: () -> Unit): Boolean {
    // The Boolean tells the caller whether a sync was actually started.
    if (action != MeetingSyncAction.SYNC_NOW) return false
    syncNow()
    return true
}

/** 电池优化设置按钮的文案。 */
const val MEETING_SYNC_BATTERY_ACTION = "去设置（允许后台运行）"

/** 锁屏补传的说明文案。 */
const val MEETING_SYNC_BATTERY_NOTE =
    "锁屏也能传完：补传期间会挂一条「正在上传会议录音」的常驻通知（前台服务 + 唤醒锁，传完就消失）。" +
        "若系统仍把它拦掉（部分机型的省电策略），请允许本应用后台运行 / 关闭电池优化"

@Composable
fun MeetingSyncBlock(pending: PendingSyncSummary, mic: MicState, onSync: () -> Unit) {
    val entry = meetingSyncEntry(pending, mic)
    // Returning before any layout means not even the spacer takes up space.
    if (!entry.visible) return
    val ctx = LocalContext.current
    Spacer(Modifier.height(6.dp))
    EchoCard(container = EchoPalette.card2) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.title, Modifier.weight(1f),
                    color = if (entry.busy) EchoPalette.purple else EchoPalette.muted,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The meeting count is shown only while segments are pending and at least one
                // draft exists.
                if (entry.pendingSegments > 0 && entry.drafts > 0) {
                    Text("${entry.drafts} 场", color = EchoPalette.muted,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            if (entry.earliestLabel.isNotBlank() && entry.pendingSegments > 0) {
                Spacer(Modifier.height(2.dp))
                MutedLine("最早一场：${entry.earliestLabel}", maxLines = 1)
            }
            if (entry.progress.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                MutedLine(entry.progress, EchoPalette.purple, 2)
            }
            if (entry.note.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                // Notes are red for the failed phases and yellow otherwise, which covers waiting,
                // uploading and finished notes.
                MutedLine(entry.note, if (entry.failed) EchoPalette.red else EchoPalette.yellow, 3)
            }
            // 音频格式相关的只读提示
            if (mic.formatNote.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                MutedLine(mic.formatNote, EchoPalette.muted, 2)
            }
            Spacer(Modifier.height(4.dp))
            MutedLine(
                MEETING_SYNC_BATTERY_NOTE,
                EchoPalette.muted,
                5,
            )
            // The battery-settings button is shown whenever the card is visible, whatever the sync
            // action is.
            TextButton(
                onClick = { openBatteryOptimizations(ctx) },
            ) { Text(MEETING_SYNC_BATTERY_ACTION) }
            if (entry.action != MeetingSyncAction.NONE) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // The button is enabled only for SYNC_NOW. The click also goes through
                    // dispatchMeetingSync, which ignores every other action.
                    Button(
                        onClick = { dispatchMeetingSync(entry.action, onSync) },
                        enabled = entry.action == MeetingSyncAction.SYNC_NOW,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (entry.failed) EchoPalette.red else EchoPalette.accent,
                        ),
                    ) {
                        // The spinner appears beside the label only while syncing.
                        when (entry.action) {
                            MeetingSyncAction.SYNCING -> {
                                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text(entry.buttonLabel)
                            }
                            else -> Text(entry.buttonLabel)
                        }
                    }
                }
            }
        }
    }
}
