package com.echo.contact.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.echo.contact.ui.theme.EchoPalette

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
                                            try { awaitRelease() } finally { vm.stopVoiceInput() }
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
