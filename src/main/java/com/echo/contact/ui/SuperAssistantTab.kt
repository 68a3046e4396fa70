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
            homeLayoutPlan(metrics.maxWidth, metrics.maxHeight)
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
                    start = 14.dp,
                    top = layout.pageTopDp.dp,
                    end = 14.dp,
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
            ) { onOpenTab(EchoTab.ListenTab) }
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
                spec = commandSpec,
                layout = layout,
                onOpenTab = onOpenTab,
                cardHeightDp = layout.commandCardDp,
            ) {
                TextButton(onClick = { onOpenTab(EchoTab.ListenTab) }) {
                    Text(commandSpec.kind.name)
                }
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
                    spec = meetingSpec,
                    layout = layout,
                    onOpenTab = onOpenTab,
                    modifier = Modifier.weight(1f),
                    cardHeightDp = layout.sideCardDp,
                ) {
                    // Disabled while a meeting is active, so a second tap cannot start another
                    // meeting on top of the running one.
                    TextButton(onClick = startMeetingWithMic, enabled = !meeting.active) {
                        Text(meetingSpec.kind.name)
                    }
                }
                FunctionCard(
                    spec = reviewSpec,
                    layout = layout,
                    onOpenTab = onOpenTab,
                    modifier = Modifier.weight(1f),
                    cardHeightDp = layout.sideCardDp,
                ) {
                    // The Boolean from startReviewRoundWithMic is discarded. The button stays
                    // disabled until the current review session ends.
                    TextButton(onClick = { startReviewRoundWithMic() }, enabled = !reviewActive) {
                        Text(reviewSpec.kind.name)
                    }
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
