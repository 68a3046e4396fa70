/*
 * Builds the settings page as one scrolling column whose rows read and write app preferences
 * directly and show live connection state from the view model. Each choice keeps a local Compose
 * state copy that is seeded once from preferences, and every click updates that copy and the
 * stored preference together so the row redraws at once. Local audio cleanup runs in two steps:
 * the button only raises a confirmation flag, and the dialog first builds a plan of what would be
 * removed before the confirm button actually deletes anything. Small private composables draw the
 * rows, and plain helpers check permissions, open system pages and format the version text.
 */
package com.echo.contact.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.echo.contact.audio.InputDevices
import com.echo.contact.audio.OutputDevices
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.ListenPrefs
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.OfflineMeetingRetention
import com.echo.contact.service.RetentionPlan
import com.echo.contact.service.SpeakPrefs
import com.echo.contact.ui.theme.EchoPalette
import kotlin.ranges.ClosedFloatingPointRange

/**
 * 设置页：连接、录音设备与分段、媒体键、语气与收音、权限、关于；
 * 清理本地音频前先弹确认框。
 */
@Composable
fun SettingsScreen(vm: MainViewModel, onBack: () -> Unit, onUnpair: () -> Unit) {
    // The context is used for every preference read and write and for the permission checks below.
    val context = LocalContext.current
    // Collecting these flows recomposes the screen whenever the view model emits, so connection
    // and status lines stay current without polling.
    val baseUrl by vm.baseUrl.collectAsState()
    val connected by vm.connected.collectAsState()
    val statusError by vm.statusError.collectAsState()
    val status by vm.status.collectAsState()
    val ttsRouteState = vm.ttsRoute.collectAsState()

    // These remember blocks have no keys, so preferences are read once when the screen enters
    // composition. Changes made elsewhere while the page is open are not picked up.
    val engineState = remember { mutableStateOf(SpeakPrefs.load(context)) }
    val tuningState = remember { mutableStateOf(ListenPrefs.load(context)) }
    var mediaKeys by remember { mutableStateOf(AppPrefs.mediaKeys(context)) }
    // 选中的装置号，从 prefs 读出
    val inputIdState = remember { mutableStateOf(AppPrefs.inputDeviceId(context)) }
    val outputIdState = remember { mutableStateOf(AppPrefs.outputDeviceId(context)) }
    val segmentSecondsState = remember { mutableStateOf(AppPrefs.segmentSeconds(context)) }
    val retentionDaysState = remember { mutableStateOf(AppPrefs.audioRetentionDays(context)) }
    val retentionDays by retentionDaysState
    /** 本地录音音频的占用量 */
    val usageState = remember {
        mutableStateOf(MeetingMicService.localAudioUsage(context))
    }
    var usage by usageState
    val purgeNoteState = remember { mutableStateOf("") }
    var purgeNote by purgeNoteState
    /** 清理前先弹确认框，列清楚要清掉几场 */
    val confirmPurgeState = remember { mutableStateOf(false) }
    var confirmPurge by confirmPurgeState
    // The device lists are captured once, so a device plugged in while the page is open appears
    // only after the screen is reopened.
    val inputs = remember { InputDevices.list(context) }
    val outputs = remember { OutputDevices.list(context) }

    // 版本号只读一次包信息
    val appVersion = remember { appVersionText(context) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {

        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("‹ 返回") }
                Spacer(Modifier.size(8.dp))
                Text("设置", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
        }

        item {
            Column {
                Text("连接", style = MaterialTheme.typography.titleMedium)
                // Only a value of exactly true shows the connected text; any other value shows the
                // not-connected text.
                MutedLine(if (connected == true) "已连上 $baseUrl" else "没连上 $baseUrl")
                // A null or empty error hides this line entirely.
                if (!statusError.isNullOrEmpty()) MutedLine("$statusError")
                TextButton(onClick = { vm.clearSession(); onUnpair() }) { Text("断开并重新配对") }
            }
        }

        // 录音与播放设备、录音分段、本地音频保留
        item {
            SettingsScreenContent(
                context, inputs, outputs, inputIdState, ttsRouteState, outputIdState, segmentSecondsState,
                usageState, retentionDaysState, confirmPurgeState, purgeNoteState,
            )
        }

        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("耳机按键控制录音", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Switch(checked = mediaKeys, onCheckedChange = {
                    mediaKeys = it
                    AppPrefs.saveMediaKeys(context, it)
                })
            }
        }

        item {
            Column {
                Text("语气与收音", style = MaterialTheme.typography.titleMedium)
                SpeakAndListenSettings(engineState, context, tuningState)
            }
        }

        item { Text("权限", style = MaterialTheme.typography.titleMedium) }

        item {
            Column {
                // Permission status is evaluated when this item composes. Nothing here listens for
                // changes, so a grant made in system settings shows only after the item
                // recomposes.
                PermissionRow(
                    "通知",
                    hasNotificationPermission(context),
                    "录音时在通知栏常驻",
                    { openAppSettings(context) },
                )
                PermissionRow(
                    "不受省电限制",
                    isIgnoringBatteryOptimizations(context),
                    "锁屏后录音不被系统停掉",
                    { requestIgnoreBatteryOptimizations(context) },
                )
            }
        }

        // ── 关于 ── 版本 + 当前连的电脑
        item {
            Column {
                Text("关于", style = MaterialTheme.typography.titleMedium)
                MutedLine("本机 $appVersion")
                MutedLine("电脑：$baseUrl")
                status?.let { MutedLine("电脑端状态：$it") }
            }
        }
    }

    // 清理确认：列出清掉几场、多大，确认了才动手
    if (confirmPurge) {
        // The plan is keyed on confirmPurge and usage. Because the remember leaves composition
        // whenever the dialog closes, it is rebuilt each time the dialog opens. A failing
        // withAudio call yields an empty list, which gives a plan with zero meetings.
        val store = MeetingMicService.storeOf(context)
        val plan = remember(confirmPurge, usage) {
            val all = runCatching { store.withAudio() }.getOrDefault(emptyList())
            OfflineMeetingRetention.plan(
                all, System.currentTimeMillis(), retentionDays,
            ) { OfflineMeetingRetention.audioBytes(store, it) }
        }
        AlertDialog(
            onDismissRequest = { confirmPurge = false },
            title = { Text("删除 ${plan.count} 场已上传的本地音频？") },
            text = {
                Column {
                    MutedLine(
                        "共 ${RetentionPlan.humanBytes(plan.bytes)}。删的是这几场（电脑上那份不受影响，转写也已经开始了）：",
                        maxLines = 3,
                    )
                    Spacer(Modifier.height(4.dp))
                    // At most ten meetings are listed. For example, with 13 in the plan, ten lines
                    // are shown followed by a line reading three more.
                    plan.items.take(10).forEach { item ->
                        MutedLine("· ${item.label}", maxLines = 2)
                    }
                    if (plan.count > 10) MutedLine("…还有 ${plan.count - 10} 场", maxLines = 1)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val r = MeetingMicService.purgeUploadedNow(context)
                    purgeNote = if (r.drafts == 0) "没有可清理的「已上传」音频"
                        else "已清理 ${r.drafts} 场、释放 ${RetentionPlan.humanBytes(r.bytes)}"
                    usage = MeetingMicService.localAudioUsage(context)
                    confirmPurge = false
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmPurge = false }) { Text("取消") }
            },
        )
    }
}

/** 录音分段时长的显示文字 */
fun segmentDurationText(seconds: Int): String = when (seconds) {
    // The five offered lengths get friendly text; any other value falls back to plain seconds, so
    // 45 becomes "45 秒".
    15 -> "15 秒"
    30 -> "30 秒"
    60 -> "1 分钟"
    300 -> "5 分钟"
    600 -> "10 分钟"
    else -> "$seconds 秒"
}

/** 分段选项文字；10 分钟标为推荐 */
fun segmentChoiceLabel(seconds: Int): String =
    if (seconds == 600) segmentDurationText(seconds) + " · 与电脑一致（推荐）"
    else segmentDurationText(seconds)

// ─────────────────────────── 公共小件 ───────────────────────────

/** 一行可选项：选中的显示「正在用」，其余给一个按钮 */
@Composable
internal fun DeviceChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    buttonLabel: String = "用这支",
) {
    // The label takes the remaining width and is cut to one ellipsized line, so a long device name
    // never pushes the button or the in-use label off the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (selected) {
            Text("正在用", color = EchoPalette.Green, style = MaterialTheme.typography.labelSmall)
        } else {
            TextButton(onClick = onClick) { Text(buttonLabel) }
        }
    }
}

/** 一项权限：状态点 + 名称 + 说明，右侧按钮去开启或去系统设置 */
@Composable
private fun PermissionRow(name: String, ok: Boolean, why: String, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A green dot means granted and a yellow dot means not granted. The button text
                // switches the same way, though it always calls the same onOpen.
                StatusDot(if (ok) EchoPalette.Green else EchoPalette.Yellow, 8)
                Spacer(Modifier.size(6.dp))
                Text(name, style = MaterialTheme.typography.bodyMedium)
            }
            MutedLine(why, maxLines = 2)
        }
        TextButton(onClick = onOpen) { Text(if (ok) "系统设置" else "去开启") }
    }
}

/** 带标题和提示的滑杆 */
@Composable
internal fun TuningRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onDone: () -> Unit,
    hint: String,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // onChange fires continuously while dragging, and onDone fires once on release, so saving
        // to storage belongs in onDone.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            onValueChangeFinished = onDone,
        )
        MutedLine(hint, maxLines = 1)
    }
}

/**
 * Below API 33 (TIRAMISU), notifications need no runtime grant, so the check reports true.
 */
private fun hasNotificationPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
    else context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

@Suppress("DEPRECATION")
private fun isIgnoringBatteryOptimizations(context: Context): Boolean = try {
    // A null system service or any exception is reported as not exempt, so the row shows the
    // not-enabled state instead of crashing.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    pm?.isIgnoringBatteryOptimizations(context.packageName) == true
} catch (_: Exception) { false }

/** 打开本应用的系统详情页 */
private fun openAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings page. runCatching
    // swallows failures such as a missing settings activity, so the tap then does nothing.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

private fun requestIgnoreBatteryOptimizations(context: Context) {
    // The request is passed straight to openBatteryOptimizations with the same context; this
    // function adds nothing of its own.
    openBatteryOptimizations(context)
}

private fun appVersionText(context: Context): String = try {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // longVersionCode exists from API 28 (P). Older devices use the deprecated int versionCode,
    // widened to Long. Any lookup failure returns the fallback text.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
    else @Suppress("DEPRECATION") info.versionCode.toLong()
    "v${info.versionName} (${code})"
} catch (_: Exception) { "版本读不到" }
