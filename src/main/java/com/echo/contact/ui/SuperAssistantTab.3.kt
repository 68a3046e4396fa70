/*
 * Renders the body of the command card on the home screen: a hold-to-talk mic button, a
 * single-line command field with a send button, a tappable status line, an optional reply preview
 * and the speak-note line. Everything shown is read from MainViewModel flows (submit, recording,
 * recordMs, speakNote), so each emission recomposes the body. User actions go back through the
 * view model: startRecording and stopRecording around a press, sendCommand with the typed text,
 * and clearSpeakNote. The typed draft lives only in local remembered state and is lost if the
 * composable leaves the composition.
 */
package com.echo.contact.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.echo.contact.ui.theme.EchoPalette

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
                                    vm.stopRecording()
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
