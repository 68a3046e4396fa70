/*
 * Builds the same connection section as content for a lazy list item, taking a LazyItemScope and
 * wrapping everything in EchoCard. On each invoke it reads connected, baseUrl and statusError, so
 * the item recomposes with them. The three values of connected, true, false and null, select a
 * matching colour and label. The error line needs both a false flag and non-blank text, and the
 * unpair button clears cached audio before onUnpair runs.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.echo.contact.ui.theme.EchoPalette

private class SettingsItemContent(
    private val connected: State<Boolean?>,
    private val baseUrl: State<String>,
    private val statusError: State<String?>,
    private val vm: MainViewModel,
    private val onUnpair: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    EchoCard(content = {
      Column {
        // Colour and label come from three separate whens over connected.value, and with null both
        // colours fall back to EchoPalette.Muted.
        CardHeader(
            "连接",
            when (connected.value) {
              true -> EchoPalette.Green
              false -> EchoPalette.Red
              null -> EchoPalette.Muted
            },
            when (connected.value) {
              true -> "已连接"
              false -> "连不上"
              null -> "未知"
            },
            when (connected.value) {
              true -> EchoPalette.Green
              false -> EchoPalette.Red
              null -> EchoPalette.Muted
            },
        )
        Spacer(Modifier.height(6.dp))
        // A blank or whitespace-only baseUrl is replaced by the fixed placeholder, so this line is
        // never empty.
        MutedLine(baseUrl.value.ifBlank { "还没配对" }, maxLines = 2)
        // The error detail is only shown when the backend is known to be unreachable.
        if (connected.value == false && statusError.value?.isNotBlank() == true) {
          Spacer(Modifier.height(4.dp))
          MutedLine(statusError.value!!, color = EchoPalette.Red, maxLines = 3)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          OutlinedButton(onClick = { vm.checkStatus() }) { Text("重新检测") }
          // If clearCachedAudio throws, onUnpair is not reached.
          TextButton(onClick = { vm.clearSession(); onUnpair() }) { Text("重新配对") }
        }
        MutedLine(
            "手机与电脑互相连不通时：在电脑面板上打开「允许手机经后端中转」，把面板显示的那串中继地址填到配对页的「后端地址」里。",
            maxLines = 4
        )
      }
    })
  }
}
