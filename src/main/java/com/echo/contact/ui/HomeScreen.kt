/*
 * Builds the home screen. The view model holds a tab index, which is mapped to an EchoTab. That
 * tab decides the top bar, the bottom navigation state and the body screen. Global listen-state
 * flows are combined into an optional status strip shown above the body. A full-screen recording
 * view or an in-app web view can replace the whole frame. Three one-shot effects initialise the
 * view model, start the sync loop and consume a pending meeting-open request.
 */
package com.echo.contact.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import kotlinx.coroutines.channels.Channel
import androidx.compose.material3.TopAppBar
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.echo.contact.runFirstSync
import com.echo.contact.runPeriodicSync
import com.echo.contact.service.ListenState
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

// 底部 Tab + 顶栏 TopAppBar + 各 Tab 屏。
// 顶栏内容由 homeTopBar(currentTab) 决定（None / Title）。

// app 级自动同步的轮询间隔（毫秒）。
const val APP_AUTO_SYNC_TICK_MS = 5_000L

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onUnpair: () -> Unit) {
    val vm: MainViewModel = viewModel()
    // 当前 Tab 下标越界时回落到 START_TAB
    val tab by vm.tab.collectAsState()
    // getOrElse covers both ends of the range, so an index of -1, or one equal to ECHO_TABS.size,
    // both fall back to START_TAB.
    val currentTab = ECHO_TABS.getOrElse(tab) { START_TAB }
    // 全局 listen 状态，经 stripOf 组装为可空的 strip 数据
    val listenPhase by ListenState.phase.collectAsState()
    val listenDetailState by ListenState.detail.collectAsState()
    val listenSegmentsState by ListenState.segments.collectAsState()
    // The strip is rebuilt on every recomposition from the three collected values; a null result
    // means no strip is drawn.
    val listenStrip = ListenState.stripOf(listenPhase, listenDetailState, listenSegmentsState)
    // 录音全屏开关
    val showRecording by vm.showRecordingScreen.collectAsState()
    val dshWebUrl by DshWebOpen.url.collectAsState()  // 非空时显示应用内 WebScreen

    val context = LocalContext.current
    // The permission result is only forwarded to micPermissionResult; this callback does not start
    // recording itself.
    val holdMicLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        micPermissionResult.trySend(ok)
    }
    // The Boolean tells the nav bar whether a hold actually began. It is the result of
    // vm.startRecording() when permission is already granted, and false in every other case.
    val holdToTalkStart: () -> Boolean = {
        // 录音中返回 false；无麦克风权限则申请并返回 false；有权限则开始录音
        if (vm.recording.value) false
        else {
            val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (!granted) { holdMicLauncher.launch(Manifest.permission.RECORD_AUDIO); false }
            else vm.startRecording()
        }
    }

    // A LaunchedEffect keyed on Unit runs once per entry of HomeScreen into composition, not once
    // per recomposition.
    LaunchedEffect(Unit) {
        vm.init()
    }
    // app 级自动同步：首启先同步一次，之后进程存活期间每 APP_AUTO_SYNC_TICK_MS 轮询一次。
    LaunchedEffect(Unit) {
        // The application context is captured once and passed to both sync calls.
        val appCtx = context.applicationContext
        withContext(Dispatchers.IO) { runFirstSync(appCtx) }
        // The loop only ends when the effect is cancelled as HomeScreen leaves composition; delay
        // is the cancellation point. Each sync finishes before the next delay starts, so syncs are
        // 5,000 ms plus the sync's own duration apart.
        while (true) {
            delay(APP_AUTO_SYNC_TICK_MS)
            withContext(Dispatchers.IO) { runPeriodicSync(appCtx) }
            // The same tick refreshes the status and turns ECHO's new events into notifications.
            vm.autoRefreshTick()
        }
    }

    // 冷启入口：首次合成时一次性消费 MeetingOpenStore 中的打开请求 → 打开对应会议。
    LaunchedEffect(Unit) {
        // The meeting list is fetched from the paired address, so wait until it has been read.
        vm.baseUrl.first { it.isNotBlank() }
        // Nothing is opened when consume returns null.
        MeetingOpenStore.consume()?.let { open -> vm.openMeetingByName(open.name) }
    }

    // 录音全屏优先于主框架显示
    if (showRecording) {
        // The return skips the Scaffold, but the effects above are already launched, so syncing
        // continues while the recording screen is shown.
        MeetingRecordingScreen(vm)
        return
    }
    // 应用内 WebScreen 叠层，不进主框架
    val dshWebUrlNow = dshWebUrl
    if (dshWebUrlNow != null) {
        DshWebScreen(url = dshWebUrlNow, onClose = { DshWebOpen.clear() })
        return
    }

    Scaffold(
        topBar = {
            // 顶栏由当前 Tab 决定：标题为空（START_TAB）时不显示
            val bar = homeTopBar(currentTab)
            if (bar != HomeTopBar.None) {
                // Only a Title value produces an app bar; for None the topBar slot emits nothing,
                // and the Scaffold reserves no space for it.
                if (bar is HomeTopBar.Title) {
                    TopAppBar(
                        title = { TitleContent(bar) },
                        actions = { ActionsContent(vm) },
                    )
                }
            }
        },
        bottomBar = {
            EchoNavBar(
                current = currentTab,
                onSelect = tabSelected(vm),
                onHoldStart = holdToTalkStart,
                onHoldRelease = holdReleaseAction(vm),
                onHoldCancel = holdCancelAction(vm),
            )
        },
    ) { padding ->
        // listen strip：除 START_TAB 外、有 strip 数据时显示
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // On START_TAB the strip stays hidden even when strip data exists.
            if (currentTab != START_TAB && listenStrip != null) ListenStrip(listenStrip, listenPhase, listenStripClick(vm))
            Box(Modifier.fillMaxSize()) {
            when (currentTab) {
                EchoTab.ASSISTANT -> SuperAssistantTab(vm, tabSelected(vm))
                EchoTab.COMMANDS -> TalkScreen(vm)
                EchoTab.MEETINGS -> MeetingsTab(vm)
                EchoTab.REVIEW -> ReviewTab(vm)
                // onUnpair is passed through only to the settings screen.
                EchoTab.SETTINGS -> SettingsScreen(vm, settingsCallback(vm), onUnpair)
            }
            }
        }
    }
}

// 顶栏标题：START_TAB 无标题，其余 Tab 用 tab.title。
fun homeTopBarTitle(tab: EchoTab): String = if (tab == START_TAB) "" else tab.title

// 标题为空时不显示顶栏（None）。
fun homeTopBar(tab: EchoTab): HomeTopBar {
    // START_TAB yields "" and therefore None; any other tab whose title is blank or whitespace
    // also yields None.
    val title = homeTopBarTitle(tab)
    return if (title.isBlank()) HomeTopBar.None else HomeTopBar.Title(title)
}

// listen 状态条：状态点 + 状态标签 + 最新文本（单行省略），点击触发 onClick
@Composable
private fun ListenStrip(strip: ListenState.Strip, phase: ListenState.Phase, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = EchoPalette.card2),
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot colour depends only on phase, not on the strip's label or text.
            StatusDot(listenStripColor(phase), 8)
            Spacer(Modifier.size(8.dp))
            // 状态标签
            Text(strip.label, style = MaterialTheme.typography.labelLarge)
            // With text present, its weight(1f) fills the middle of the row and ellipsises;
            // otherwise an empty weighted spacer takes that room. Either way the trailing label
            // stays pinned to the right edge.
            if (strip.text.isNotBlank()) {
                Spacer(Modifier.size(8.dp))
                Text(
                    strip.text,
                    color = EchoPalette.muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            // This label is plain text; the tap is handled by the card's clickable, so a tap
            // anywhere on the card runs onClick.
            Text("去指令页", color = EchoPalette.accent, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// StatusDot 颜色按 phase：
//   STARTING/LISTENING 绿
//   THINKING/SPEAKING 紫
//   PAUSED 黄
//   FAILED 红
//   OFF 灰
fun listenStripColor(phase: ListenState.Phase): Color = when (phase) {
    // Because this when is an expression with no else branch, the compiler requires every Phase to
    // be listed here.
    ListenState.Phase.STARTING, ListenState.Phase.LISTENING -> EchoPalette.green
    ListenState.Phase.THINKING, ListenState.Phase.SPEAKING -> EchoPalette.purple
    ListenState.Phase.PAUSED -> EchoPalette.yellow
    ListenState.Phase.FAILED -> EchoPalette.red
    ListenState.Phase.OFF -> EchoPalette.muted
}

/** The hold-to-talk permission answer; a granted microphone lets the next hold record. */
val micPermissionResult = Channel<Boolean>(Channel.CONFLATED)

fun tabSelected(vm: MainViewModel): (EchoTab) -> Unit = { vm.selectTab(it.ordinal) }

/** Hold released on the centre pill: send what was recorded. */
fun holdReleaseAction(vm: MainViewModel): () -> Unit = { vm.finishRecording() }

/** Hold cancelled; it also fires on a plain tap, so only a running recording is cancelled. */
fun holdCancelAction(vm: MainViewModel): () -> Unit = { if (vm.recording.value) vm.cancelRecording() }

fun listenStripClick(vm: MainViewModel): () -> Unit = { vm.selectTab(EchoTab.COMMANDS.ordinal) }

/** Settings' back goes to the home tab. */
fun settingsCallback(vm: MainViewModel): () -> Unit = { vm.selectTab(START_TAB.ordinal) }

@Composable
fun TitleContent(bar: HomeTopBar.Title) {
    Text(bar.text)
}

/** Top-bar action: refresh what the tabs show. */
@Composable
fun ActionsContent(vm: MainViewModel) {
    IconButton(onClick = { vm.refresh() }) { Icon(Icons.Rounded.Refresh, contentDescription = "刷新") }
}
