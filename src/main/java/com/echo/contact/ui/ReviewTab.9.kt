/*
 * Draws the input card for a review round and its pulsing status dot. Typed text, sending and the
 * start, finish and cancel of a recording all go to the caller through callbacks, so the only
 * state held here is the animation. While busy, text entry, send and recording are off, and a
 * status line shows a progress message. While recording, it shows the elapsed time plus explicit
 * finish and cancel buttons.
 */
package com.echo.contact.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// Input bar for a review round: text entry with send, a hold-to-record button and status lines.
@Composable
private fun ReviewRoundInputBar(
    input: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    busy: Boolean,
    note: String?,
    recording: Boolean,
    recordMs: Long,
    onStartRound: () -> Boolean,
    onFinishRound: () -> Unit,
    onCancelRound: () -> Unit,
) {
    EchoCard {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    maxLines = 3,
                    textStyle = MaterialTheme.typography.bodySmall,
                    placeholder = { Text("输入 / 粘贴轻柔审核指令…", style = MaterialTheme.typography.bodySmall) },
                )
                // Send needs a non-busy state and input with at least one non-whitespace
                // character.
                Button(onClick = onSend, enabled = !busy && input.isNotBlank()) { Text("发送") }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying pointerInput on busy restarts the gesture coroutine whenever busy
                // changes. Without the key, the check below would keep reading the busy value
                // captured at first composition.
                Surface(
                    modifier =
                        Modifier.pointerInput(busy) {
                            // Press and hold to record; release finishes, cancellation discards.
                            awaitEachGesture {
                                // Accepting an already-consumed down means the press is always
                                // noticed. The busy check comes after it, so a press made while
                                // busy is simply swallowed.
                                awaitFirstDown(requireUnconsumed = false)
                                if (busy) return@awaitEachGesture
                                // If the caller refuses to start, the release is never awaited, so
                                // neither finish nor cancel fires for that press.
                                if (!onStartRound()) return@awaitEachGesture
                                // waitForUpOrCancellation returns null when the pointer is
                                // consumed or leaves the bounds. Dragging off the button before
                                // release therefore cancels instead of finishing.
                                if (waitForUpOrCancellation() != null) onFinishRound() else onCancelRound()
                            }
                        },
                    shape = CircleShape,
                    color = when {
                        // Busy is checked first, so its muted colour wins even if recording is
                        // still true.
                        busy -> EchoPalette.muted
                        recording -> EchoPalette.red
                        else -> EchoPalette.accent
                    },
                ) {
                    RoundStatusDot(busy = busy, recording = recording)
                }
                if (recording) {
                    // Milliseconds become seconds with one decimal, e.g. 1234 → 1.234 → "1.2".
                    // String.format uses the default locale, so the decimal separator may differ.
                    MutedLine("录音中 ${"%.1f".format(recordMs / 1000.0)} 秒", maxLines = 1)
                    // These buttons call the same callbacks as releasing or cancelling the hold
                    // gesture.
                    TextButton(onClick = onFinishRound) { Text("完成") }
                    TextButton(onClick = onCancelRound) { Text("取消") }
                }
            }
            if (busy) {
                Spacer(Modifier.height(6.dp))
                // While busy, a non-blank note replaces the default progress text.
                MutedLine(
                    if (note.isNullOrBlank()) "ECHO 正在整理这一轮…（通常 2–3 分钟）" else note,
                    color = EchoPalette.purple,
                    maxLines = 3,
                )
            } else if (!note.isNullOrBlank()) {
                // When idle, only a non-blank note is shown; a null or blank note shows nothing.
                Spacer(Modifier.height(6.dp))
                MutedLine(note, color = EchoPalette.yellow, maxLines = 3)
            }
        }
    }
}

@Composable
private fun RoundStatusDot(
    busy: Boolean,
    recording: Boolean,
) {
    // Alpha ramps from 0.35 to 1 over 800 ms and then reverses, so one full pulse takes 1.6 s. The
    // animation runs whenever the dot is composed, but its value is used only while busy or
    // recording.
    val alpha =
        rememberInfiniteTransition(label = "roundDot").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(durationMillis = 800),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "roundAlpha",
        )
    // The 14 dp padding around the 16 dp dot makes the circular Surface 44 dp across.
    Box(Modifier.padding(14.dp)) {
        Box(
            modifier =
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (busy || recording) alpha.value else 1f)),
        )
    }
}
