/*
 * The app's single activity hosts the Compose root. It passes any meeting name carried by a launch
 * or re-delivered Intent to MeetingOpenStore, trimmed first.
 */
package com.echo.contact

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.echo.contact.ui.MeetingOpenStore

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
        setContent { EchoRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored Intent means later reads of intent return this one instead of the
        // original launch Intent.
        setIntent(intent)
        handOffMeetingTarget(intent)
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
