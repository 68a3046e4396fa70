/*
 * Draws the connection section as an object usable wherever a composable lambda is expected,
 * reading connected, baseUrl and statusError on each invoke so the content follows their changes.
 * The nullable connected flag acts as a three-way switch, and each of true, false and null picks
 * its own colour and label. One button asks vm to refreshConnection; the other clears cached audio
 * before running onUnpair.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.echo.contact.ui.theme.EchoPalette

private class SettingsCardContent(
    private val connected: State<Boolean?>,
    private val baseUrl: State<String>,
    private val statusError: State<String?>,
    private val vm: MainViewModel,
    private val onUnpair: () -> Unit
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column {
      // The same when is repeated for the second and fourth arguments, so both always carry one
      // colour per state.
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
      // ifBlank also matches whitespace, so a value of "  " shows the placeholder.
      MutedLine(baseUrl.value.ifBlank { "还没配对" }, maxLines = 2)
      // The error detail is only shown when the backend is known to be unreachable.
      if (connected.value == false && statusError.value?.isNotBlank() == true) {
        Spacer(Modifier.height(4.dp))
        MutedLine(statusError.value!!, color = EchoPalette.Red, maxLines = 3)
      }
      Spacer(Modifier.height(8.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = {
          vm.checkStatus()
        }) { Text("重新检测") }
        TextButton(onClick = { vm.clearSession(); onUnpair() }) { Text("重新配对") }
      }
      MutedLine(
          "手机与电脑互相连不通时：在电脑面板上打开「允许手机经后端中转」，把面板显示的那串中继地址填到配对页的「后端地址」里。",
          maxLines = 4
      )
    }
  }
}
