/*
 * Builds the home tab. It gathers listen, meeting and review state from the shared flows and the
 * view model, and turns them into card specs. It lays the page out with a plan based on the
 * available size. The listen row and the command card open the listen tab. The meeting and review
 * buttons first check for the record-audio permission. If it is missing, they go through a
 * permission launcher before calling the view model.
 */
package com.echo.contact.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.echo.contact.service.ListenState
import com.echo.contact.service.MeetingMicService
import com.echo.contact.ui.theme.EchoPalette
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.content.ContextCompat
import androidx.compose.material3.ButtonDefaults
import com.echo.contact.service.MicState
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.History
import androidx.compose.ui.graphics.vector.ImageVector

// 首页：收集监听、会议与复盘状态，请求麦克风权限并排布功能卡片
@Composable fun SuperAssistantTab(vm: MainViewModel, onOpenTab: (EchoTab) -> Unit) {
    val listenPhase by ListenState.phase.collectAsState()
    val listenDetail by ListenState.detail.collectAsState()
    val listenSegments by ListenState.segments.collectAsState()
    // The strip is derived from the phase, detail and segments together, so it is recomputed
    // whenever any of the three flows emits.
    val listenStrip = ListenState.stripOf(listenPhase, listenDetail, listenSegments)
    val meeting by MeetingMicService.state.collectAsState()
    val reviewSession by vm.reviewSession.collectAsState()
    val reviewEnded by vm.reviewEnded.collectAsState()
    val reviewStarting by vm.reviewStarting.collectAsState()
    val reviewRecording by vm.recording.collectAsState()
    // A review counts as active only while a session exists and has not ended. A leftover session
    // with reviewEnded true leaves the review button enabled.
    val reviewActive = reviewSession != null && !reviewEnded
    // The card list is rebuilt from these four flags on every recomposition. The lookups further
    // down expect it to contain one card each of COMMAND, MEETING and REVIEW.
    val cards = homeCards(meeting.active, reviewActive, reviewRecording, reviewStarting)
    val context = LocalContext.current
    // The meeting is started only if the user grants the permission; a denial does nothing.
    val meetingMicLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) vm.startMeeting() }
    // The result is ignored here, so startReviewRound is called whether or not the permission was
    // granted.
    val reviewMicLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> vm.startReviewRound() }
    // 已有录音权限则直接开始，否则先申请
    val startMeetingWithMic: () -> Unit = {
        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            vm.startMeeting()
        } else {
            meetingMicLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Returns the view model's result when permission is already held. It returns false when a
    // permission request was launched instead, because the round then starts later in the launcher
    // callback.
    val startReviewRoundWithMic: () -> Boolean = {
        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            vm.startReviewRound()
        } else {
            reviewMicLauncher.launch(Manifest.permission.RECORD_AUDIO)
            false
        }
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        val metrics = this
        // 按可用宽高算一次布局方案
        val layout = remember(metrics.maxWidth, metrics.maxHeight) {
            homeLayoutPlan(metrics.maxWidth.value, metrics.maxHeight.value)
        }
        // Leftover height is split into equal top and bottom spacers after 12 is reserved. For
        // example, spare 60 gives (60−12)/2 = 24 on each side. Spare 39 falls below the threshold
        // and gives 0, so no spacers are added.
        val blockTopBleedDp = if (layout.spareHeightDp >= 40f) {
            ((layout.spareHeightDp - 12f) / 2f).coerceAtLeast(0f)
        } else 0f
        // The column scrolls, so on short screens content taller than the plan can still be
        // reached. The spacedBy gap also applies between the bleed spacers and their neighbours.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = HomeLayoutSpec.PAGE_H_PADDING_DP.dp,
                    top = layout.pageTopDp.dp,
                    end = HomeLayoutSpec.PAGE_H_PADDING_DP.dp,
                    bottom = layout.pageBottomDp.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(layout.gapDp.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (blockTopBleedDp > 0f) {
                Spacer(Modifier.height(blockTopBleedDp.dp))
            }
            HomeTopCard(vm = vm)
            ListenRow(
                strip = listenStrip,
                phase = listenPhase,
            ) { onOpenTab(EchoTab.COMMANDS) }
            Text(
                text = "主要功能",
                color = EchoPalette.muted,
                fontSize = layout.sectionLabelSp.sp,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.heightIn(min = layout.sectionLabelDp.dp),
            )
            // 命令台：独占一行
            val commandSpec = cards.first { it.kind == HomeCardKind.COMMAND }
            FunctionCard(
                card = commandSpec,
                plan = layout,
                onOpenTab = onOpenTab,
                minHeightDp = layout.commandCardDp,
            ) {
                CommandCardBody(commandSpec, vm, onOpenTab)
            }
            val meetingSpec = cards.first { it.kind == HomeCardKind.MEETING }
            val reviewSpec = cards.first { it.kind == HomeCardKind.REVIEW }
            // 沉浸会议 + 会议复盘：一行两列等宽
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(layout.gapDp.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FunctionCard(
                    card = meetingSpec,
                    plan = layout,
                    onOpenTab = onOpenTab,
                    modifier = Modifier.weight(1f),
                    minHeightDp = layout.sideCardDp,
                ) {
                    MeetingCardBody(meetingSpec, meeting, startMeetingWithMic)
                }
                FunctionCard(
                    card = reviewSpec,
                    plan = layout,
                    onOpenTab = onOpenTab,
                    modifier = Modifier.weight(1f),
                    minHeightDp = layout.sideCardDp,
                ) {
                    ReviewCardBody(reviewSpec, vm, reviewActive, startReviewRoundWithMic)
                }
            }
            // This mirrors the top spacer, so the card block sits vertically centred in any spare
            // height.
            if (blockTopBleedDp > 0f) {
                Spacer(Modifier.height(blockTopBleedDp.dp))
            }
        }
    }
}

/*
 * Renders a card whose tappable header routes to a tab through the caller's onOpenTab callback,
 * with padding and title size taken from a HomeLayoutPlan and caller content beneath. Nothing is
 * stored here; each recomposition rebuilds the card from the spec and plan.
 */
// A card with a header row (icon, title, muted subtitle, chevron) that opens the
// card's tab when tapped, followed by a body slot.
@Composable
private fun FunctionCard(
    card: HomeCardSpec,
    plan: HomeLayoutPlan,
    onOpenTab: (EchoTab) -> Unit,
    modifier: Modifier = Modifier,
    minHeightDp: Float = 0f,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Only a positive minHeightDp adds a minimum height, so the default 0f leaves the caller's
    // modifier untouched; 120f would give heightIn(min = 120.dp).
    EchoCard(
        modifier = if (minHeightDp > 0f) modifier.heightIn(min = minHeightDp.dp) else modifier,
        contentPadding = plan.cardPaddingDp.dp,
    ) {
        Column {
            // Only this header row is clickable, so taps inside the body never open the tab; the
            // 40dp minimum keeps the touch target tall even with short text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clickable { onOpenTab(card.tab) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the chevron carries the spoken
                // label.
                Icon(
                    imageVector = entryIcon(card.tab),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = EchoPalette.accent,
                )
                Spacer(Modifier.size(6.dp))
                // weight(1f) gives the text column the leftover width, so single-line ellipsized
                // titles shrink instead of pushing the chevron off the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = card.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontSize = plan.cardTitleSp.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MutedLine(card.subtitle, maxLines = 1)
                }
                // The description embeds the card title, so each card's chevron is announced
                // distinctly.
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = "打开${card.title}",
                    modifier = Modifier.size(18.dp),
                    tint = EchoPalette.muted,
                )
            }
            Spacer(Modifier.height(4.dp))
            // body runs in the outer Column's scope, so its children stack under the header after
            // the 4dp gap.
            body()
        }
    }
}

/*
 * Renders the body of the command card on the home screen: a hold-to-talk mic button, a
 * single-line command field with a send button, a tappable status line, an optional reply preview
 * and the speak-note line. Everything shown is read from MainViewModel flows (submit, recording,
 * recordMs, speakNote), so each emission recomposes the body. User actions go back through the
 * view model: startRecording and stopRecording around a press, sendCommand with the typed text,
 * and clearSpeakNote. The typed draft lives only in local remembered state and is lost if the
 * composable leaves the composition.
 */
/*
 * Command card body: the dictation button, the command input with its send
 * button, the status line and the speak-note line.
 */
@Composable
private fun CommandCardBody(card: HomeCardSpec, vm: MainViewModel, onOpenTab: (EchoTab) -> Unit) {
    // The submit snapshot drives the status colour, the status text and whether a reply preview is
    // shown.
    val submit by vm.submit.collectAsState()
    val recording by vm.recording.collectAsState()
    // This is the elapsed recording time in milliseconds, shown only while recording is true.
    val recordMs by vm.recordMs.collectAsState()
    val speakNote by vm.speakNote.collectAsState()
    var input by remember { mutableStateOf("") }
    val context = LocalContext.current
    val commandMicLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // The mic button and its spacer appear only when the card spec has a DICTATE_COMMAND button,
    // and that button's label becomes the icon's content description.
    val dictate = card.buttons.find { it.action == HomeAction.DICTATE_COMMAND }

    Row(
        Modifier.fillMaxWidth().height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dictate != null) {
            // While recording, the button turns red as feedback that the press is being captured.
            val recordBg = if (recording) EchoPalette.red else EchoPalette.accent
            // mic button: pressing it is handled by the press gesture below
            Surface(
                Modifier
                    .size(48.dp)
                    .pointerInput(Unit) {
                        // onPress runs for the whole press rather than on tap, so recording lasts
                        // exactly as long as the finger stays down.
                        detectTapGestures(
                            onPress = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED
                                ) {
                                    // Without RECORD_AUDIO the press only asks for the permission,
                                    // and no recording starts on that press.
                                    commandMicLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                } else {
                                    vm.startRecording()
                                    // tryAwaitRelease suspends until the pointer is released or
                                    // the gesture is cancelled, and stopRecording follows in
                                    // either case.
                                    tryAwaitRelease()
                                    vm.finishRecording()
                                }
                            },
                        )
                    },
                CircleShape,
                recordBg,
            ) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Icon(
                        Icons.Default.Mic,
                        contentDescription = dictate.label,
                        modifier = Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
            Spacer(Modifier.size(8.dp))
        }
        Surface(
            Modifier.weight(1f).height(44.dp),
            RoundedCornerShape(10.dp),
            EchoPalette.card2,
            border = BorderStroke(1.dp, EchoPalette.border),
        ) {
            Box(Modifier.fillMaxSize().padding(horizontal = 12.dp), Alignment.CenterStart) {
                // Remembering the lambda keeps the same onValueChange instance across
                // recompositions.
                val onCommandInputChange: (String) -> Unit = remember { { input = it } }
                BasicTextField(
                    value = input,
                    onValueChange = onCommandInputChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = EchoPalette.text),
                    singleLine = true,
                    cursorBrush = SolidColor(EchoPalette.accent),
                    decorationBox = { innerTextField -> innerTextField() },
                )
            }
        }
        Spacer(Modifier.size(8.dp))
        // The send button is shown only when the card has a SEND_COMMAND button. isNotBlank
        // disables it for empty or whitespace-only input.
        card.buttons.find { it.action == HomeAction.SEND_COMMAND }?.let { b ->
            val enabled = input.isNotBlank()
            Button(
                onClick = {
                    val draft = input
                    input = ""
                    vm.sendCommand(draft)
                },
                modifier = Modifier.height(48.dp),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Text(b.label) }
        }
    }
    Spacer(Modifier.height(4.dp))
    // compact status line; tapping it opens the card's tab
    val statusColor = when {
        // The first match wins. A non-blank blocked message shows red whatever the phase.
        // Recording only colours the line when the phase is Idle; any other non-Idle phase without
        // its own colour gets purple.
        submit.blocked.isNotBlank() -> EchoPalette.red
        submit.phase == SubmitPhase.Failed -> EchoPalette.red
        submit.phase == SubmitPhase.Busy -> EchoPalette.yellow
        submit.phase == SubmitPhase.Done -> EchoPalette.green
        submit.phase != SubmitPhase.Idle -> EchoPalette.purple
        recording -> EchoPalette.red
        else -> EchoPalette.muted
    }
    val statusText = when {
        // For text, recording takes precedence over blocked and phase. For example, recordMs 2340
        // becomes 2.34 seconds and is shown as "2.3" with one decimal.
        recording -> {
            val s = "%.1f".format(recordMs / 1000.0)
            "松开就发 · $s 秒"
        }
        submit.blocked.isNotBlank() -> submit.blocked
        // Outside Idle the line joins the round headline, the phase label and any non-blank
        // message, each separated by " · ".
        submit.phase != SubmitPhase.Idle -> buildString {
            append("这一轮：").append(roundHeadline(submit))
            append(" · ").append(phaseLabel(submit.phase))
            if (submit.message.isNotBlank()) {
                append(" · ").append(submit.message)
            }
        }
        else -> "按住左边麦克风说一句，或打字发送"
    }
    // Tapping anywhere on the status row opens the tab named by the card spec, and the trailing ›
    // marks it as a link.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 18.dp).clickable { onOpenTab(card.tab) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            statusText,
            modifier = Modifier.weight(1f),
            color = statusColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
        )
        Text("›", color = EchoPalette.accent, style = MaterialTheme.typography.labelMedium)
    }
    // The preview line appears only for phases that showsReply accepts and only when the preview
    // text is non-blank. It is cut to one line with an ellipsis.
    if (showsReply(submit.phase)) {
        val preview = replyPreview(submit.reply)
        if (preview.text.isNotBlank()) {
            Text(
                preview.text,
                color = EchoPalette.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // The speak note is passed with a callback that clears it in the view model.
    SpeakNoteLine(
        speakNote,
        { vm.clearSpeakNote() },
    )
}

/*
 * Builds the meeting card body from a HomeCardSpec and the recorder's MicState. Starting goes
 * through the caller's onStart, while stopping calls MeetingMicService.stop directly.
 */
/*
 * The Super Assistant tab.
 */

// ── Meeting card ────────────────────────────────────────────────────────────
// Status line, start/stop buttons for the meeting recorder, then any error
// (red) or stop note (yellow) that is not blank.

@Composable
internal fun MeetingCardBody(card: HomeCardSpec, mic: MicState, onStart: () -> Unit) {
    // The context is read here during composition because the stop click lambda runs later,
    // outside composition, where LocalContext.current cannot be read.
    val ctx = LocalContext.current
    MutedLine(meetingCardLine(mic.active, mic.elapsedSeconds, mic.paused), maxLines = 1)
    Spacer(Modifier.height(4.dp))
    // Buttons keep the order of card.buttons. Other actions render nothing, and a card listing
    // both actions shows both.
    for (b in card.buttons) {
        when (b.action) {
            HomeAction.START_MEETING -> Button(
                onStart, Modifier.fillMaxWidth().height(48.dp),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text(b.label) }
            HomeAction.STOP_MEETING -> Button(
                { MeetingMicService.stop(ctx) }, Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = EchoPalette.red),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text(b.label) }
            else -> {}
        }
    }
    // ifBlank turns empty or whitespace-only text into null, so ?.let skips both the spacer and
    // the line. For example, "  " adds nothing.
    mic.error.ifBlank { null }?.let {
        Spacer(Modifier.height(4.dp))
        MutedLine(it, EchoPalette.red, 1)
    }
    mic.stopNote.ifBlank { null }?.let {
        Spacer(Modifier.height(4.dp))
        MutedLine(it, EchoPalette.yellow, 1)
    }
}

/**
 * 回顾卡片：一行状态、卡片按钮（按住开始一轮的按钮会显示录音时长），以及本轮 / 本场的提示。
 */
@Composable
private fun ReviewCardBody(
    card: HomeCardSpec,
    vm: MainViewModel,
    reviewActive: Boolean,
    onStartRound: () -> Boolean,
) {
        // Each state below is collected from a view-model flow, so any change to one recomposes
        // this card; recordMs feeds only the timer label on the hold-to-record button.
        val recordMs by vm.recordMs.collectAsState()
        val reviewSession by vm.reviewSession.collectAsState()
        val reviewStarting by vm.reviewStarting.collectAsState()
        val recording by vm.recording.collectAsState()
        val reviewRoundBusy by vm.reviewRoundBusy.collectAsState()
        val reviewRoundNote by vm.reviewRoundNote.collectAsState()
        val reviewSessionNote by vm.reviewSessionNote.collectAsState()
        val reviewSummary by vm.reviewSummary.collectAsState()
        // The first matching branch wins, so starting outranks a busy round, which outranks an
        // active session; reviewActive comes from the caller rather than the view model.
        val status = when {
            reviewStarting -> "正在开始回顾…"
            reviewRoundBusy -> "正在整理这一轮…"
            // A null session shows "0 轮" rather than failing.
            reviewActive -> "回顾进行中 · 本场 ${reviewSession?.rounds ?: 0} 轮"
            (reviewSummary?.todayTurns ?: 0) > 0 -> "今天已回顾 ${reviewSummary?.todayTurns} 轮"
            else -> "今天还没回顾"
        }
        MutedLine(status, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Buttons appear in the order of card.buttons, and any action not matched below (the
            // else branch) draws nothing.
            card.buttons.forEach { button ->
                when (button.action) {
                    HomeAction.START_REVIEW -> {
                        // Disabling while reviewStarting is true stops repeated taps from issuing
                        // further startReviewSession calls before the first one settles.
                        Button(
                            onClick = { vm.startReviewSession() },
                            enabled = !reviewStarting,
                            modifier = Modifier.height(48.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        ) { Text(button.label) }
                    }
                    HomeAction.START_REVIEW_ROUND -> {
                        // A Surface with its own pointer handling is used instead of a Button so
                        // that press and release can be told apart; keying pointerInput on
                        // reviewRoundBusy restarts this block whenever busy flips, so the check
                        // below is re-run.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .pointerInput(reviewRoundBusy) {
                                    // While a round is busy no gesture detector is installed, so
                                    // presses do nothing and the muted colour shows it.
                                    if (reviewRoundBusy) return@pointerInput
                                    // onStartRound fires at touch-down and its Boolean result is
                                    // not used; awaitRelease suspends until the finger lifts or
                                    // the gesture is cancelled, and the finally block makes
                                    // stopVoiceInput run in both cases, as well as when the block
                                    // is restarted.
                                    detectTapGestures(
                                        onPress = {
                                            onStartRound()
                                            try { awaitRelease() } finally { vm.finishReviewRound() }
                                        },
                                    )
                                },
                            shape = CircleShape,
                            color = if (reviewRoundBusy) EchoPalette.muted else EchoPalette.accent,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    button.label,
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // The elapsed time appears only while recording is true; for
                                // example, recordMs 2300 gives 2.3 and shows "2.3s", with the
                                // decimal separator taken from the default locale.
                                if (recording) {
                                    Spacer(Modifier.size(4.dp))
                                    Text(
                                        "%.1fs".format(recordMs / 1000.0),
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                    // weight(1f) makes this button share the leftover row width with the round
                    // button instead of taking its natural size.
                    HomeAction.FINISH_REVIEW_ROUND -> {
                        Button(
                            onClick = { vm.finishReviewRound() },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        ) { Text(button.label) }
                    }
                    // Ending the session is blocked while a round is still being processed.
                    HomeAction.END_REVIEW -> {
                        TextButton(
                            onClick = { vm.endReviewSession() },
                            enabled = !reviewRoundBusy,
                            modifier = Modifier.height(48.dp),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                        ) { Text(button.label) }
                    }
                    // Cancelling the round has no enabled condition, so it stays tappable in every
                    // state.
                    HomeAction.CANCEL_REVIEW -> {
                        TextButton(
                            onClick = { vm.cancelReviewRound() },
                            modifier = Modifier.height(48.dp),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                        ) { Text(button.label) }
                    }
                    else -> Unit
                }
            }
        }
        // The round note is drawn before the session note; a null or blank note is skipped along
        // with its spacer, so nothing extra is drawn when both are empty.
        listOf(reviewRoundNote, reviewSessionNote).forEach { note ->
            note?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                // Notes are drawn in yellow and may wrap to four lines, unlike the single-line
                // status above.
                MutedLine(it, EchoPalette.yellow, 4)
            }
        }

}

/*
 * Builds parts of the assistant tab: a tappable status row driven by ListenState, and a mapping
 * from EchoTab values to entrance-card icons. ListenRow colors its dot from the phase and takes
 * both texts from the optional strip, falling back to fixed text when strip is null. The tap is
 * handed to the caller's onClick.
 */
// Clickable status row showing the current listening state and a hint to open the commands tab.
@Composable
private fun ListenRow(strip: ListenState.Strip?, phase: ListenState.Phase, onClick: () -> Unit) {
    // Color depends on phase alone, so the dot still shows state when strip is null.
    val color = listenStripColor(phase)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(HomeLayoutSpec.LISTEN_ROW_DP.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = EchoPalette.card2,
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(color, size = 8)
            Spacer(Modifier.size(8.dp))
            // When strip is null, a fixed not-listening label appears here, and a fixed hint
            // replaces the strip text below.
            Text(strip?.label ?: "没在听", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.size(8.dp))
            // weight(1f) gives this text the leftover width; with one line and ellipsis, long
            // strip text is cut short instead of pushing the trailing link off the row.
            Text(
                strip?.text
                    ?: "想开车时也一直听：去「指令」页点「一直听着」。",
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = EchoPalette.muted,
            )
            Spacer(Modifier.size(6.dp))
            // Styled as a link only, since the surface's clickable makes the whole row call
            // onClick.
            Text("去指令页", style = MaterialTheme.typography.labelSmall, color = EchoPalette.accent)
        }
    }
}

// Icon shown on a tab's entrance card; tabs without a dedicated icon get a chevron.
private fun entryIcon(tab: EchoTab): ImageVector = when (tab) {
    // Only these three tabs get their own icons; every other value takes the else branch.
    EchoTab.COMMANDS -> Icons.Default.Mic
    EchoTab.MEETINGS -> Icons.Default.EventNote
    EchoTab.REVIEW -> Icons.Default.History
    else -> Icons.Default.ChevronRight
}
