/*
 * Renders a settings panel that picks which engine reads replies aloud and tunes dictation. It
 * reads and writes two state holders that the caller owns: the engine string and a ListenTuning
 * value. Engine buttons and the switch change the in-memory state and also save the
 * new value through SpeakPrefs or ListenPrefs with the given Context. Sliders replace the in-memory
 * ListenTuning copy while dragging and save it through ListenPrefs when released.
 */
package com.echo.contact.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.service.ListenPrefs
import com.echo.contact.service.ListenTuning
import com.echo.contact.service.SpeakPrefs
import com.echo.contact.ui.theme.EchoPalette

@Composable
internal fun SpeakAndListenSettings(
    engine: MutableState<String>,
    context: Context,
    tuning: MutableState<ListenTuning>,
) {
    Column {
        // The header's third text comes from SpeakPrefs.label on the current engine string, so it
        // changes as soon as a button sets engine.value.
        CardHeader(
            "语音",
            EchoPalette.muted,
            SpeakPrefs.label(engine.value),
        )
        Spacer(Modifier.height(8.dp))
        MutedLine("回复由谁念", maxLines = 1)
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chosen engine is drawn as a filled Button with an empty onClick, so tapping it
            // again does nothing. The other engine is an OutlinedButton that switches to it. If
            // engine.value is neither "system" nor "echo", both buttons are drawn outlined.
            if (engine.value == "system") {
                Button(
                    onClick = { },
                    content = { Text("手机念", maxLines = 1, softWrap = false) },
                )
            } else {
                OutlinedButton(
                    onClick = {
                        engine.value = "system"
                        SpeakPrefs.save(context, "system")
                    },
                    content = {
                        Text("手机念", maxLines = 1, softWrap = false)
                    },
                )
            }
            if (engine.value == "echo") {
                Button(
                    onClick = { },
                    content = { Text("ECHO 念", maxLines = 1, softWrap = false) },
                )
            } else {
                OutlinedButton(
                    onClick = {
                        engine.value = "echo"
                        SpeakPrefs.save(context, "echo")
                    },
                    content = {
                        Text("ECHO 念", maxLines = 1, softWrap = false)
                    },
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        MutedLine(
            "手机念：秒回、离线也行。ECHO 念：音色与电脑一致，但要有网。",
            maxLines = 2,
        )

        Spacer(Modifier.height(8.dp))
        // Separates the reply-voice section from the dictation tuning rows below.
        HorizontalDivider(color = EchoPalette.border)
        Spacer(Modifier.height(6.dp))
        MutedLine(
            "听写（车里噪声大才动这里；改完下次开听写生效）",
            maxLines = 2,
        )
        Spacer(Modifier.height(6.dp))
        // tu is a snapshot taken once per recomposition and is used only for labels and slider
        // positions. The callbacks read tuning.value afresh, so each copy starts from the latest
        // state.
        val tu = tuning.value
        // The label shows three decimals, so a threshold of 0.02 reads "0.020". The slider works
        // in Float and the value is widened back to Double. remember without keys keeps one lambda
        // for the life of this composition.
        TuningRow(
            label = "说话门限 ${"%.3f".format(tu.silenceThreshold)}",
            value = tu.silenceThreshold.toFloat(),
            range = 0.004f..0.080f,
            onChange = remember {
                { v: Float ->
                    tuning.value = tuning.value.copy(silenceThreshold = v.toDouble())
                }
            },
            onDone = { ListenPrefs.save(context, tuning.value) },
            hint = "调大 = 车里的底噪不容易被当成说话",
        )
        // The stored value is in milliseconds but is shown in seconds with one decimal, so 1500
        // shows "1.5". toLong truncates slider positions, so 1234.9 becomes 1234.
        TuningRow(
            label = "说完静音 ${"%.1f".format(tu.hangoverMs / 1000.0)} 秒",
            value = tu.hangoverMs.toFloat(),
            range = 600f..4000f,
            onChange = remember {
                { v: Float ->
                    tuning.value = tuning.value.copy(hangoverMs = v.toInt())
                }
            },
            onDone = { ListenPrefs.save(context, tuning.value) },
            hint = "调小 = 反应更快；调大 = 给思考停顿留余量",
        )
        // Minutes stay in the range 1 to 120. toInt truncates, so a slider position of 12.7 is
        // stored as 12.
        TuningRow(
            label = "没人说话 ${tu.idleAutoStopMin} 分钟自动停",
            value = tu.idleAutoStopMin.toFloat(),
            range = 1f..120f,
            onChange = remember {
                { v: Float ->
                    tuning.value = tuning.value.copy(idleAutoStopMin = v.toInt())
                }
            },
            onDone = { ListenPrefs.save(context, tuning.value) },
            hint = "省电用；改了下次开听写生效",
        )

        // 念回复时是否继续收音（可开口打断）
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the slider callbacks, toggling the switch saves the flag at once through
            // ListenTuning, as well as updating the shared state.
            Switch(
                checked = tuning.value.keepListeningWhileSpeaking,
                onCheckedChange = { b ->
                    tuning.value = tuning.value.copy(keepListeningWhileSpeaking = b)
                    ListenPrefs.save(context, tuning.value)
                },
            )
            Spacer(Modifier.size(10.dp))
            // fillMaxWidth gives the text column the width left after the switch and spacer, so
            // the description can wrap onto its two allowed lines.
            Column(Modifier.fillMaxWidth()) {
                Text("念回复时也继续听", style = MaterialTheme.typography.bodyMedium)
                MutedLine(
                    "能开口打断它；需要这台手机支持回声消除，不支持会自动退回「念时不收音」",
                    maxLines = 2,
                )
            }
        }
    }
}
