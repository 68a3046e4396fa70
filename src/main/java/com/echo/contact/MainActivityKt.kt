/*
 * The root composable chooses between the pairing and main screens by reading the paired flag from
 * PairStore on the IO dispatcher. The epoch counter is the only thing that triggers a re-read:
 * both screens receive a callback that increments it, and that restarts the producer.
 */
@file:JvmName("MainActivityKt")

package com.echo.contact

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.echo.contact.data.PairStore
import com.echo.contact.ui.HomeScreen
import com.echo.contact.ui.PairScreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 根路由：未配对 → 配对页；已配对 → 主功能页。 */
@Composable
internal fun EchoRoot() {
    val context = LocalContext.current
    // Each increment, e.g. 0 to 1, gives produceState a new key and relaunches the pairing check.
    var epoch by remember { mutableIntStateOf(0) }
    val paired by produceState(initialValue = null as Boolean?, epoch) {
        value = withContext(Dispatchers.IO) { PairStore.isPaired(context) }
    }
    when (paired) {
        // While the IO read is pending, null is shown as a centered spinner.
        null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        false -> PairScreen { epoch++ }
        true -> HomeScreen { epoch++ }
    }
}
