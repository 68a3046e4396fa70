/*
 * Renders the talk screen, which shows either a session transcript or the main command view,
 * depending on the viewmodel's session flows. TalkScreen collects the viewmodel's StateFlows and
 * the shared ListenState flows, then hands plain values and callbacks down to the row composables,
 * so user actions flow back only through viewmodel calls. Starting background listening follows a
 * fixed permission order: microphone first, then notifications on API 33 and later, then
 * ListenService.start; both startBackgroundListen and the launcher callbacks follow it. SubmitCard
 * shows the progress of the latest submit, and phaseLabel maps each SubmitPhase to its label.
 */
package com.echo.contact.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import com.echo.contact.data.dto.CommandItem
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.echo.contact.service.ListenService
import com.echo.contact.service.ListenState
import com.echo.contact.ui.theme.EchoPalette

/**
 * The talk screen. Two modes share it:
 *
 *  1. Command history plus composing a new command (default), together with
 *     the background-listen card and the status of the last submit.
 *
 *  2. A session view, shown instead whenever the viewmodel holds session data
 *     ([MainViewModel.session] non-null), is loading one, or has a session
 *     note. A back control at the top calls [MainViewModel.closeSession] and
 *     returns to the main view.
 */
@Composable
fun TalkScreen(vm: MainViewModel) {
    // The session flows are collected before the early return, so session mode reacts to them; the
    // main-view flows below are only collected while the main view is shown.
    val session by vm.session.collectAsState()
    val sessionLoading by vm.sessionLoading.collectAsState()
    val sessionNote by vm.sessionNote.collectAsState()
    val speakNote by vm.speakNote.collectAsState()

    // Session view: shown when there is session data, a session is loading, or
    // a session note is set. The back control closes it via
    // [MainViewModel.closeSession].
    if (session != null || sessionLoading || sessionNote != null) {
        // Null session fields become empty strings or false. A view entered only because of
        // loading or a note therefore starts with blank title and cwd, and with exists and running
        // both false.
        SessionView(
            loading = sessionLoading,
            note = sessionNote,
            title = session?.title.orEmpty(),
            cwd = session?.cwd.orEmpty(),
            exists = session?.exists == true,
            running = session?.running == true,
            messages = (session?.messages ?: emptyList()).map { it.role.orEmpty() to it.text.orEmpty() },
            onSpeak = { text -> vm.speak(text) },
            speakNote = speakNote,
            onDismissSpeakNote = vm::clearSpeakNote,
            onBack = vm::closeSession,
        )
        // Returning here stops the main view's launchers and local state from being created while
        // the session view is up.
        return
    }

    val connected by vm.connected.collectAsState()
    val statusError by vm.statusError.collectAsState()
    val commands by vm.commands.collectAsState()
    val hasMore by vm.commandsHasMore.collectAsState()
    val submit by vm.submit.collectAsState()
    val recording = vm.recording.collectAsState()
    val recordMs = vm.recordMs.collectAsState()
    val voiceText = vm.voiceText.collectAsState()

    val context = LocalContext.current
    // The text fields and the show-all toggle are held in remember, not in the viewmodel. They
    // survive recomposition but are reset once the composable leaves the composition, for example
    // during a session view.
    var input by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var showAll by remember { mutableStateOf(false) }

    // Background listening: phase, detail and segment count come from [ListenState].
    val phase by ListenState.phase.collectAsState()
    val phaseDetail by ListenState.detail.collectAsState()
    val segments = ListenState.segments.collectAsState()
    // Every phase except OFF and FAILED counts as listening, including any starting or
    // intermediate phase, so the card treats those as already running.
    val listening = phase != ListenState.Phase.OFF && phase != ListenState.Phase.FAILED
    val (pTitle, pBody) = ListenState.textsOf(phase, phaseDetail, segments.value)

    // Start recording only once the mic permission is granted.
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.startRecording()
    }
    // The service starts whatever the notification answer is, so denying notifications still lets
    // listening start.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        ListenService.start(context)
    }
    // A denied microphone request ends the chain with nothing started. When the request is
    // granted, the callback repeats the notification check from startBackgroundListen, because the
    // grant arrives asynchronously after that function has already returned.
    val listenPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) return@rememberLauncherForActivityResult
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            ListenService.start(context)
        }
    }

    // The collapsed list keeps only the first five commands, so with 12 loaded, 5 are shown until
    // showAll is set.
    val shown = if (showAll) commands else commands.take(5)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // -- connection error, only when disconnected.
        if (connected == false) {
            item { TalkScreenStatusError(statusError) }
        }

        // -- background listening: service state and the toggle that starts/stops it.
        item {
            TalkScreenContent(
                listening = listening,
                listenTitle = pTitle,
                listenBody = pBody,
                recording = recording,
                recordMs = recordMs,
                listenSegments = segments,
                context = context,
                vm = vm,
                micLauncher = requestMic,
                voiceText = voiceText,
                listenLauncher = listenPermLauncher,
                notifLauncher = notifPermLauncher,
            )
        }

        // -- pending speak note, when there is a non-blank one.
        speakNote?.takeIf { it.isNotBlank() }?.let { note ->
            item { TalkScreenSpeakNote(note, vm) }
        }

        // -- submit status (unless idle with nothing blocked)
        if (submit.phase != SubmitPhase.Idle || submit.blocked.isNotBlank()) {
            item { SubmitCard(submit, onSpeak = { text -> vm.speak(text) }) }
        }

        // -- compose: type a new command.
        item { TalkScreenInput(input, vm) { input = it } }

        // -- controls
        item { TalkScreenShowAll(showAll) { showAll = it } }
        // The query field exists only in the expanded list, so the query text stays in state but
        // is not shown while collapsed.
        if (showAll) item { TalkScreenQuery(query, vm) { query = it } }

        // -- list
        if (shown.isEmpty()) {
            item { TalkScreenListEmpty() }
        } else {
            // Command ids are used as lazy keys, so they must be unique within the list; duplicate
            // keys make LazyColumn throw.
            items(shown, key = { it.id ?: it.hashCode() }) { command -> TalkScreenCommandItem(command, vm) }
            // The load-more row is reachable only when the list is expanded and non-empty, and it
            // receives the full commands list rather than the trimmed one.
            if (showAll) item { TalkScreenMore(hasMore, vm, commands) }
        }
    }
}

/**
 * Each missing permission launches its request and returns at once; the matching launcher callback
 * continues the chain. A service start happens only here when both checks already pass, or in
 * those callbacks.
 */
internal fun startBackgroundListen(
    context: Context,
    listenPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // RECORD_AUDIO is checked on every API level, while the notification check below is limited to
    // SDK 33 and later, where POST_NOTIFICATIONS is a runtime permission.
    val mic = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!mic) {
        listenPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    ListenService.start(context)
}

// ---- submit status (后台提交的过程 / 失败原因, with the reply surfaced) ----

/**
 * One submitted command in a single card: which round it is, the phase, the
 * message and blocked note, and the reply once the run has produced one.
 */
@Composable
private fun SubmitCard(submit: SubmitState, onSpeak: (String) -> Unit) {
    // The else branch covers Sending, Accepted and Running, which all get purple; only Failed,
    // Busy, Done and Idle have their own colours.
    val accent = when (submit.phase) {
        SubmitPhase.Failed -> EchoPalette.red
        SubmitPhase.Busy -> EchoPalette.yellow
        SubmitPhase.Done -> EchoPalette.green
        SubmitPhase.Idle -> EchoPalette.muted
        else -> EchoPalette.purple
    }
    EchoCard(container = EchoPalette.card2) {
        Column(horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner depends on submit.active, not on the phase, so the two can disagree,
                // and the label keeps showing whichever phase is current.
                if (submit.active) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp))
                    Spacer(Modifier.size(8.dp))
                }
                // Up to three lines of the round headline are shown before ellipsis, and the
                // weight lets the phase label on the right keep its natural width.
                Text(
                    text = "这一轮：" + roundHeadline(submit),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = phaseLabel(submit.phase),
                    style = MaterialTheme.typography.labelSmall,
                    color = accent,
                )
            }
            if (submit.message.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(submit.message, style = MaterialTheme.typography.labelSmall, color = accent)
            }
            // The blocked note is always yellow, independent of the phase accent used for the
            // message above.
            if (submit.blocked.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    submit.blocked,
                    style = MaterialTheme.typography.labelSmall,
                    color = EchoPalette.yellow,
                )
            }
            // Speaking is explicit: the reply is only played when the speak
            // button next to it is tapped.
            if (showsReply(submit.phase) && submit.reply.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weighted surface takes the remaining row width, so the speak button
                    // keeps its own size at the end.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = EchoPalette.bg,
                    ) {
                        TalkScreenSubmitReply(submit)
                    }

                    // The click handler is rebuilt whenever the submit state or the onSpeak lambda
                    // changes, so a tap always acts on the reply currently shown.
                    val onSpeakClick = remember(submit, onSpeak) {
                        talkScreenSpeakAction(submit, onSpeak)
                    }
                    // Tap to hear this reply.
                    IconButton(onClick = onSpeakClick) {
                        TalkScreenSubmitSpeak()
                    }
                }
            }
        }
    }
}

/**
 * The "会话" view: a transcript of one session. Shown in place of the command
 * list when the viewmodel holds session data, is loading it, or has a session
 * note. The back control at the top calls [onBack].
 */
@Composable
private fun SessionView(
    loading: Boolean,
    note: String?,
    title: String,
    cwd: String,
    exists: Boolean,
    running: Boolean,
    messages: List<Pair<String, String>>,
    onSpeak: (String) -> Unit,
    speakNote: String?,
    onDismissSpeakNote: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: back control, title and cwd, and a running label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is always available, including while loading, so a load can be left before it
            // finishes.
            IconButton(onClick = onBack) { TalkScreenSessionBack() }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title.ifBlank { "会话" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (cwd.isNotBlank()) MutedLine(cwd, maxLines = 1)
            }
            if (running) {
                Text(
                    text = "进行中",
                    style = MaterialTheme.typography.labelSmall,
                    color = EchoPalette.purple,
                )
            }
        }

        // Pending speak note with a dismiss control.
        speakNote?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            SpeakNoteLine(it, onDismissSpeakNote)
        }

        Spacer(Modifier.height(8.dp))

        // Body: spinner while loading, the note when there is one, a plain line
        // when the session is missing or empty, otherwise the messages.
        when {
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(8.dp))
                Text("正在读取会话…", style = MaterialTheme.typography.bodySmall)
            }
            note != null -> MutedLine(note, color = EchoPalette.yellow)
            // This also applies when session data is present with exists false, even if messages
            // were returned.
            !exists -> MutedLine("这条指令没有关联的会话（发送失败，或当时没拿到会话）。")
            messages.isEmpty() -> MutedLine("这个会话里没有可显示的内容。")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The items have no key, so rows are matched by position when the list changes.
                items(messages) { message -> TalkScreenSessionMessage(message, onSpeak) }
            }
        }
    }
}

/**
 * The when has no else branch, so every SubmitPhase needs a label here; Idle gets an empty string,
 * so no label text appears for it.
 */
fun phaseLabel(phase: SubmitPhase): String = when (phase) {
    SubmitPhase.Idle -> ""
    SubmitPhase.Sending -> "提交中"
    SubmitPhase.Accepted -> "已受理"
    SubmitPhase.Running -> "执行中"
    SubmitPhase.Failed -> "未完成"
    SubmitPhase.Done -> "已完成"
    SubmitPhase.Busy -> "忙（稍后再试）"
}

// ---- the pieces of the list and the session view ----

@Composable
private fun TalkScreenStatusError(statusError: String?) = ErrorCard(statusError ?: "ECHO 没有回应")

@Composable
private fun TalkScreenSpeakNote(note: String, vm: MainViewModel) = SpeakNoteLine(note, vm::clearSpeakNote)

/** Type a command and send it; the field empties once it is handed over. */
@Composable
private fun TalkScreenInput(input: String, vm: MainViewModel, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(input, onChange, Modifier.weight(1f), label = { Text("对 ECHO 说…") }, maxLines = 4)
        Spacer(Modifier.size(8.dp))
        Button(onClick = { vm.sendCommand(input); if (input.isNotBlank()) onChange("") }) { Text("发送") }
    }
}

@Composable
private fun TalkScreenShowAll(showAll: Boolean, onChange: (Boolean) -> Unit) =
    TextButton(onClick = { onChange(!showAll) }) { Text(if (showAll) "只看最近 5 条" else "显示全部") }

/** Searching reloads the history with the query. */
@Composable
private fun TalkScreenQuery(query: String, vm: MainViewModel, onChange: (String) -> Unit) =
    OutlinedTextField(query, { onChange(it); vm.loadCommands(q = it.trim()) }, Modifier.fillMaxWidth(),
        label = { Text("搜索指令") }, singleLine = true)

@Composable
private fun TalkScreenListEmpty() = MutedLine("还没有指令记录。")

@Composable
private fun TalkScreenCommandItem(command: CommandItem, vm: MainViewModel) =
    CommandRow(command, onSpeak = { vm.speak(it) }, onOpenSession = { OpenSessionAction({ vm.loadSession(it.id ?: 0) }, it)() })

@Composable
private fun TalkScreenMore(hasMore: Boolean, vm: MainViewModel, commands: List<CommandItem>) {
    if (hasMore) TextButton(onClick = { vm.loadMoreCommands() }) { Text("加载更多") }
    else MutedLine("共 ${commands.size} 条，没有更多了")
}

@Composable
private fun TalkScreenSubmitReply(submit: SubmitState) =
    Text(submit.reply, Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall, maxLines = 8, overflow = TextOverflow.Ellipsis)

/** Hear this round: the text chosen to be spoken, else the reply. */
fun talkScreenSpeakAction(submit: SubmitState, onSpeak: (String) -> Unit): () -> Unit =
    { onSpeak(submit.speak.ifBlank { submit.reply }) }

@Composable
private fun TalkScreenSubmitSpeak() = Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "朗读这条回复")

@Composable
private fun TalkScreenSessionBack() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")

/** One session message (role, text); its button reads it aloud. */
@Composable
private fun TalkScreenSessionMessage(message: Pair<String, String>, onSpeak: (String) -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            MutedLine(if (message.first == "user") "我" else message.first.ifBlank { "ECHO" }, maxLines = 1)
            Text(message.second, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = { onSpeak(message.second) }) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "朗读这条消息")
        }
    }
}
