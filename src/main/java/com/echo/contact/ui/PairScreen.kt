/*
 * The pairing screen over PairViewModel: the backend address (prefilled with the saved one), a
 * connection test, then either a pairing code with a device name or a ticket text from the QR
 * code. Success hands over to the caller through onPaired.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.echo.contact.data.ApiClient
import com.echo.contact.ui.theme.EchoPalette

@Composable
fun PairScreen(onPaired: () -> Unit) {
    val vm: PairViewModel = viewModel()
    val state by vm.state.collectAsState()
    val checking by vm.checking.collectAsState()
    val connectionMessage by vm.connectionMessage.collectAsState()
    val saved by vm.initialBaseUrl.collectAsState()
    var baseUrl by remember { mutableStateOf(ApiClient.DEFAULT_BASE_URL) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var ticket by remember { mutableStateOf("") }
    // The saved address replaces the default once it has been read.
    LaunchedEffect(saved) { saved?.let { baseUrl = it } }
    LaunchedEffect(state) { if (state == PairUiState.Success) onPaired() }
    val busy = state == PairUiState.Submitting

    Surface(Modifier.fillMaxSize(), color = EchoPalette.bg) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("配对 ECHO", style = MaterialTheme.typography.headlineSmall, color = EchoPalette.text)
            MutedLine("在电脑上的 ECHO 里拿到配对码或二维码，手机和电脑要能互相连通（端口 8970）。")
            OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("后端地址") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { vm.verifyConnection(baseUrl) }, enabled = !checking) { Text("测试连接") }
                if (checking) CircularProgressIndicator(Modifier.padding(start = 12.dp).size(18.dp), strokeWidth = 2.dp)
            }
            connectionMessage?.takeIf { it.isNotBlank() }?.let { MutedLine(it) }
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("配对码") }, singleLine = true)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("手机名称") }, singleLine = true)
            Button(onClick = { vm.claim(baseUrl, code, name) }, enabled = !busy) { Text("配对") }
            OutlinedTextField(ticket, { ticket = it }, Modifier.fillMaxWidth(), label = { Text("二维码内容") }, minLines = 2)
            OutlinedButton(onClick = { vm.claimV2(ticket, baseUrl, name) }, enabled = !busy) { Text("扫码配对") }
            when (val s = state) {
                PairUiState.Submitting -> MutedLine("正在配对…")
                is PairUiState.Error -> MutedLine(s.message, color = EchoPalette.red)
                else -> Unit
            }
        }
    }
}
