/*
 * The app's single activity hosts the Compose root. It passes any meeting name carried by a launch
 * or re-delivered Intent to MeetingOpenStore, trimmed first.
 */
package com.echo.contact

import androidx.lifecycle.ViewModelProvider
import com.echo.contact.ui.MainViewModel
import android.content.Context
import com.echo.contact.service.MeetingMicService
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.echo.contact.ui.MeetingOpenStore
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
import com.echo.contact.ui.theme.EchoContactTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用唯一 Activity。
 *
 * 启动 Intent（[onCreate] 冷启动 / [onNewIntent] 热启动）若携带会议名 extra，
 * 则由 handOffMeetingTarget 登记进 MeetingOpenStore。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 仅在首次创建时登记；Activity 重建恢复（savedInstanceState != null）时不再重复登记。
        if (savedInstanceState == null) {
            handOffMeetingTarget(intent)
        }
        setContent { EchoContactTheme { EchoRoot() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored Intent means later reads of intent return this one instead of the
        // original launch Intent.
        setIntent(intent)
        handOffMeetingTarget(intent)
        // Home is already showing: its view model opens the meeting now.
        if (PairStore.isPaired(this)) {
            MeetingOpenStore.consume()?.let { ViewModelProvider(this)[MainViewModel::class.java].openMeetingByName(it.name) }
        }
    }

    /**
     * 把 Intent 携带的会议名登记进 [MeetingOpenStore]。
     * 无 extra 或内容为空白时什么也不做。
     */
    private fun handOffMeetingTarget(intent: Intent?) {
        // Surrounding whitespace is stripped before storing, so " A1 " is put into
        // MeetingOpenStore as "A1".
        val target = intent?.getStringExtra("echo_open_meeting")
            ?.trim().orEmpty()
        if (target.isEmpty()) return
        MeetingOpenStore.put(target)
    }
}

/*
 * The root composable chooses between the pairing and main screens by reading the paired flag from
 * PairStore on the IO dispatcher. The epoch counter is the only thing that triggers a re-read:
 * both screens receive a callback that increments it, and that restarts the producer.
 */

/** 根路由：未配对 → 配对页；已配对 → 主功能页。 */
@Composable
internal fun EchoRoot() {
    val context = LocalContext.current
    // Each increment, e.g. 0 to 1, gives produceState a new key and relaunches the pairing check.
    var epoch by remember { mutableIntStateOf(0) }
    val paired by produceState<Boolean?>(initialValue = null, epoch) {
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

/** App-level upload of recorded meetings: once when home shows, then on every tick. */
fun runFirstSync(context: Context) = MeetingMicService.onAppOpened(context)

fun runPeriodicSync(context: Context) = MeetingMicService.tickFromForeground(context)
