/*
 * Draws the talk card in one of three exclusive modes: continuous listening, a one-shot recording
 * in progress, or idle with a start button. The listening flag is checked before recording state,
 * so listening wins if both are true. Button taps go to MainViewModel, to a Context call that
 * starts the pill service, or to permission launchers whose result callbacks live outside this
 * function. Recording time, sent-segment count and transcript come in as State objects, so reading
 * them here makes the card recompose as they change.
 */
package com.echo.contact.ui

import com.echo.contact.service.startListeningPillService
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette

// 「聊」页的主卡片：录一句、一直听着，以及听写结果。
@Composable
internal fun TalkScreenContent(
    listening: Boolean,
    listenTitle: String,
    listenBody: String,
    recording: State<Boolean>,
    recordMs: State<Long>,
    listenSegments: State<Int>,
    context: Context,
    vm: MainViewModel,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceText: State<String>,
    listenLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    Column {
        val headerTitle = if (listening) "一直听着" else "说一句"
        // The header turns red in either active mode and stays muted only when idle.
        val headerColor = if (recording.value || listening) EchoPalette.red else EchoPalette.muted
        val rightText = when {
            // Milliseconds become seconds with one decimal, e.g. 12345 ms gives "录音中 12.3 秒"; the
            // label ticks as recordMs updates.
            recording.value -> "录音中 ${"%.1f".format(recordMs.value / 1000.0)} 秒"
            listening -> "在听"
            else -> ""
        }
        CardHeader(headerTitle, headerColor, rightText, EchoPalette.red)
        Spacer(Modifier.height(10.dp))
        // Listening takes priority over recording, so the send and cancel row never shows while
        // continuous listening is on.
        if (listening) {
            Text(listenTitle, style = MaterialTheme.typography.bodyMedium)
            if (listenBody.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                MutedLine(listenBody, maxLines = 3)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The weighted spacer pushes the pill button to the right edge, whatever the width
                // of the count text.
                MutedLine("已送 ${listenSegments.value} 句", maxLines = 1)
                Spacer(Modifier.weight(1f))
                Button(onClick = { context.startListeningPillService() }) { Text("床上胶囊") }
            }
        } else if (recording.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()) {
                Button(onClick = { vm.finishRecording() }) { Text("发送") }
                // Cancel drops the recording; nothing is sent.
                TextButton(onClick = { vm.cancelRecording() }) { Text("取消") }
            }
        } else {
            Button(onClick = {
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) vm.startRecording()
                else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text("▶  开始说")
            }
        }
        // The transcript line shows in every mode, but only when the text is not blank.
        if (voiceText.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            MutedLine("ECHO 听成：" + voiceText.value)
        }
        // The hands-free hint and its button are hidden while already listening.
        if (!listening) {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = EchoPalette.border)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                MutedLine("开车时不方便按：一直听着，说完自动发", maxLines = 2)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = {
                    // 持续监听要麦克风和常驻通知：一次只要一个权限，上一个的回调再要下一个
                    startBackgroundListen(context, listenLauncher, notifLauncher)
                }) { Text("一直听着") }
            }
        }
    }
}
