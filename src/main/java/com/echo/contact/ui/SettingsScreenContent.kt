/*
 * Draws the settings card body for audio input and output devices, the segment length used when
 * recording, and how long local offline-audio copies are kept. All of it is driven by state
 * holders that the caller owns. Each choice row is highlighted by comparing its value with the
 * current state. A tap hands the context and that same state to a saved* helper, so the highlight
 * moves only when that helper writes the new value. Reading .value in the body makes the card
 * recompose whenever any of these states changes.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import android.content.Context
import android.media.AudioDeviceInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.audio.InputDevices
import com.echo.contact.audio.OutputDevices
import com.echo.contact.audio.TtsRoute
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.OfflineMeetingRetention
import com.echo.contact.ui.theme.EchoPalette

/**
 * Device rows are matched by AudioDeviceInfo.id, and -1 is reserved for the system-default row. If
 * a stored id belongs to no device in the list, no row shows as selected. For example, with
 * inputId at 7 and devices 3 and 5 listed, neither the default row nor any device row is
 * highlighted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsScreenContent(
    context: Context,
    inputs: List<AudioDeviceInfo>,
    outputs: List<AudioDeviceInfo>,
    inputId: MutableState<Int>,
    ttsRoute: State<TtsRoute?>,
    outputId: MutableState<Int>,
    segmentSeconds: MutableState<Int>,
    usage: MutableState<MeetingMicService.Companion.LocalAudioUsage>,
    retentionDays: MutableState<Int>,
    confirmPurge: MutableState<Boolean>,
    purgeNote: MutableState<String>,
) {
    Column {
                    CardHeader("设备", EchoPalette.muted)
                    Spacer(Modifier.height(6.dp))
                    // Input device: -1 means "follow the system default".
                    MutedLine("**输入**：录音用哪支麦克风。现在：" + InputDevices.describe(context), maxLines = 3)
                    Spacer(Modifier.height(6.dp))
                    // The default row is highlighted only while the stored id is exactly -1, so it
                    // and a device row can never both show as selected.
                    DeviceChoiceRow(
                        "跟随系统",
                        selected = inputId.value == -1,
                        onClick = {
                            savedInputId(context, inputId, -1)
                        },
                    )
                    // One row appears per device, in the order the caller's list gives. This
                    // screen never re-queries devices, so a newly attached device shows up only
                    // when the caller passes a fresh list.
                    inputs.forEach { device ->
                        DeviceChoiceRow(
                            InputDevices.labelOf(device),
                            selected = inputId.value == device.id,
                            onClick = { savedInputId(context, inputId, device.id) },
                        )
                    }
                    // The hint appears only when the caller passed no input devices, because then
                    // the default row is the only choice shown.
                    if (inputs.isEmpty()) {
                        MutedLine("现在只看到系统默认那一支（插上蓝牙耳机后回这一页再看）", maxLines = 2)
                    }
                    Spacer(Modifier.height(4.dp))
                    MutedLine("改完下次开听写生效（正在听时换麦要重开采集）。", maxLines = 2)
                    Spacer(Modifier.height(6.dp))
                    HorizontalDivider(color = EchoPalette.border)
                    Spacer(Modifier.height(6.dp))
                    // Output device: -1 means "follow the system default".
                    MutedLine("**输出**（回复从哪儿放）现在：" + OutputDevices.describe(context), maxLines = 3)
                    // ttsRoute is a read-only State, so the current speech route is only reported
                    // here and cannot be changed from this card.
                    MutedLine(TtsRouteText.line(ttsRoute.value), maxLines = 3)
                    Spacer(Modifier.height(6.dp))
                    DeviceChoiceRow(
                        "跟随系统",
                        selected = outputId.value == -1,
                        onClick = {
                            savedOutputId(context, outputId, -1)
                        },
                        buttonLabel = "用它",
                    )
                    // Output rows carry a different note from the default row, so a picked device
                    // is labelled as preferred rather than guaranteed.
                    outputs.forEach { device ->
                        DeviceChoiceRow(
                            OutputDevices.labelOf(device),
                            selected = outputId.value == device.id,
                            onClick = { savedOutputId(context, outputId, device.id) },
                            buttonLabel = "优先用它",
                        )
                    }
                    if (outputs.isEmpty()) {
                        MutedLine("现在看不到可用输出设备（系统会给一个默认的）", maxLines = 2)
                    }
                    MutedLine(
                        "限制（如实）：① 「手机念」跟随系统 —— 系统 TTS 没有指定输出设备的接口，所以上面这些选择对它不起作用；② 「ECHO 念」能优先用你选的这支，但蓝牙/听筒的最终路由由系统定（写着「优先」，不是「一定用它」）；③ 选的那支不在了会回落系统默认，就在上面那行如实写着。",
                        maxLines = 6,
                    )
                    Spacer(Modifier.height(4.dp))
                    MutedLine("改完下次念生效（正在播的那句不会中途换设备）。", maxLines = 2)

                    Spacer(Modifier.height(6.dp))
                    HorizontalDivider(color = EchoPalette.border)
                    Spacer(Modifier.height(6.dp))
                    // Segment length used when the phone records as a microphone.
                    MutedLine("**手机当麦克风**：每段 ${segmentDurationText(segmentSeconds.value)}（改完下次开录生效）", maxLines = 2)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The segment choices come from AppPrefs.SEGMENT_SECONDS_CHOICES, each
                        // labelled by segmentChoiceLabel. They wrap across lines through FlowRow
                        // when they do not fit on one row.
                        AppPrefs.SEGMENT_SECONDS_CHOICES.forEach { seconds ->
                            val label = segmentChoiceLabel(seconds)
                            // The current length is drawn as a filled Button with an empty
                            // onClick, so tapping it again changes nothing.
                            if (seconds == segmentSeconds.value) {
                                Button(
                                    onClick = {},
                                ) { Text(label, maxLines = 1) }
                            } else {
                                // Only unselected lengths save a value. The new length is passed
                                // along with the shared segmentSeconds state that the header line
                                // and the selection test both read.
                                OutlinedButton(
                                    onClick = { savedSegmentSeconds(context, segmentSeconds, seconds) },
                                ) { Text(label, maxLines = 1) }
                            }
                        }
                    }
                    // This text reuses segmentDurationText on the same state as the header line,
                    // so both lines always show the same length.
                    MutedLine(
                        "每 ${segmentDurationText(segmentSeconds.value)} 封一段；结束时不足一段会补成尾段。",
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(4.dp))
                    MutedLine(
                        "默认 10 分钟，与电脑一致。段越长，一次失败要重传的那段越大（走中继时单次上限 12 MB；FLAC 编不出来退回 WAV 时更容易超限）。",
                        maxLines = 3,
                    )
                    Spacer(Modifier.height(4.dp))
                    MutedLine(
                        "发不出去的段会留在手机缓存里，下次上传前自动重试 —— 录音界面上的「现在同步」可以手动催一次。",
                        maxLines = 3,
                    )

                    Spacer(Modifier.height(6.dp))
                    HorizontalDivider(color = EchoPalette.border)
                    Spacer(Modifier.height(6.dp))
                    // Local copies of offline recordings: usage summary, retention choice and manual purge.
                    Text("离线录音的本地音频", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    // The summary reads four fields of usage.value: bytesText, drafts,
                    // uploadedDrafts and expiredDrafts. It refreshes whenever usage is replaced,
                    // including when savedRetentionDays receives it below.
                    MutedLine(
                        "现在占 ${usage.value.bytesText}，" +
                            "共 ${usage.value.drafts} 场" +
                            "（其中已上传 ${usage.value.uploadedDrafts} 场，已到期可清 ${usage.value.expiredDrafts} 场）",
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(6.dp))
                    MutedLine("补传成功后，本地这份副本还留多久", maxLines = 1)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The retention choices come from
                        // OfflineMeetingRetention.RETENTION_DAY_CHOICES. Each button stacks
                        // shortLabel over a muted hintLabel, and the selected and unselected
                        // buttons share the same content.
                        OfflineMeetingRetention.RETENTION_DAY_CHOICES.forEach { days ->
                            if (days == retentionDays.value) {
                                Button(
                                    onClick = {},
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(OfflineMeetingRetention.shortLabel(days), maxLines = 1)
                                        Text(
                                            OfflineMeetingRetention.hintLabel(days),
                                            style = AppText.CardTitle,
                                            color = EchoPalette.muted,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            } else {
                                // savedRetentionDays receives usage along with the chosen days, so
                                // it can update the expired count that drives the purge button.
                                OutlinedButton(
                                    onClick = {
                                        savedRetentionDays(
                                            context,
                                            retentionDays,
                                            usage,
                                            days,
                                        )
                                    },
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(OfflineMeetingRetention.shortLabel(days), maxLines = 1)
                                        Text(
                                            OfflineMeetingRetention.hintLabel(days),
                                            style = AppText.CardTitle,
                                            color = EchoPalette.muted,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    MutedLine(
                        "「绝不早删」：**没传上去的一律不动**（哪怕已经放了很久）；只有对账通过、服务端也收尾过（已经开始转写）的，超过保留天数才会被清。选了「永不自动清理」就一份都不会自动清。",
                        maxLines = 4,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The sentence is built from OfflineMeetingRetention.label of the current
                    // retention value, so it follows the selected button at once.
                    MutedLine(
                        "本地还留着这份副本，" +
                            OfflineMeetingRetention.label(retentionDays.value) +
                            "；电脑上那份音频一直都在 —— 清本地副本不等于丢会议。",
                        maxLines = 3,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Only asks for confirmation here; the purge itself happens after confirming.
                    OutlinedButton(
                        onClick = remember { { confirmPurge.value = true } },
                        enabled = usage.value.expiredDrafts > 0,
                    ) {
                        // The button text and its enabled flag use the same test, expiredDrafts >
                        // 0. For example, with 2 expired drafts the button is enabled and shows
                        // the count of 2, and with 0 it is disabled and shows the nothing-to-clean
                        // text.
                        Text(
                            when {
                                usage.value.expiredDrafts > 0 ->
                                    "清理 ${usage.value.expiredDrafts} 场到期的本地副本"
                                else -> "没有可清理的到期副本"
                            },
                            maxLines = 1,
                        )
                    }
                    // This extra line appears only when nothing is expired, and drafts picks which
                    // message. With drafts 0 it says there is no offline audio at all. With drafts
                    // 3 and expiredDrafts 0 it says the copies are still within retention or not
                    // yet uploaded.
                    if (usage.value.expiredDrafts == 0) {
                        Spacer(Modifier.height(2.dp))
                        MutedLine(
                            if (usage.value.drafts == 0) "现在本地没有离线录音的音频。"
                            else "现在没有到期的（都还在保留期内，或还没传上去）。",
                            EchoPalette.muted,
                            2,
                        )
                    }
                    // The purge note appears only when purgeNote holds non-whitespace text, drawn
                    // in green on up to three lines. An empty or blank note hides it entirely.
                    purgeNote.value.takeIf { it.isNotBlank() }?.let { note ->
                        Spacer(Modifier.height(4.dp))
                        MutedLine(note, EchoPalette.green, 3)
                    }
    }
}

/** Typography of the settings cards. */
object AppText {
    val CardTitle = TextStyle(fontSize = 11.sp)
}

fun savedInputId(context: Context, inputId: MutableState<Int>, id: Int) {
    AppPrefs.saveInputDeviceId(context, id)
    inputId.value = AppPrefs.inputDeviceId(context)
}

fun savedOutputId(context: Context, outputId: MutableState<Int>, id: Int) {
    AppPrefs.saveOutputDeviceId(context, id)
    outputId.value = AppPrefs.outputDeviceId(context)
}

fun savedSegmentSeconds(context: Context, segmentSeconds: MutableState<Int>, seconds: Int) {
    AppPrefs.saveSegmentSeconds(context, seconds)
    segmentSeconds.value = AppPrefs.segmentSeconds(context)
}

/** Saves the retention days and recounts what the new period makes expired. */
fun savedRetentionDays(
    context: Context,
    days: MutableState<Int>,
    usage: MutableState<MeetingMicService.Companion.LocalAudioUsage>,
    value: Int,
) {
    AppPrefs.saveAudioRetentionDays(context, value)
    days.value = AppPrefs.audioRetentionDays(context)
    usage.value = MeetingMicService.localAudioUsage(context)
}
