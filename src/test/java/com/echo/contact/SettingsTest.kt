/*
 * Tests the settings tab. One test covers the connection line, choosing a one-minute segment
 * length, and choosing ECHO to read replies, after which a reply's read-aloud goes through the
 * server's tts call. The other switches off headset key control and opens the system battery page
 * for this package.
 */
package com.echo.contact

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val echo = StandInEcho()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsShowTheConnectionAndEchoReadsRepliesOnceChosen() {
        rule.waitToSee("主要功能")
        rule.openTab("设置")
        rule.waitToSee("已连上 ${echo.server.baseUrl}")
        rule.tap("1 分钟")
        // Choosing 1 分钟 rewrites the segment note to match.
        rule.waitToSee("每 1 分钟 封一段；结束时不足一段会补成尾段。")
        rule.scrollTo("ECHO 念")
        rule.tap("ECHO 念")
        rule.scrollTo("电脑：${echo.server.baseUrl}")

        rule.openTab("指令")
        rule.waitToSee("对 ECHO 说…")
        rule.onNodeWithText("对 ECHO 说…").performTextInput("念一下")
        rule.onNodeWithText("发送").performClick()
        rule.waitToSee("好的，已记下：「念一下」。", ms = 15_000)
        rule.onNodeWithContentDescription("朗读这条回复").performClick()
        rule.waitToSee("ECHO 引擎：stand-in")
        rule.waitFor { "POST api/tts" in echo.server.received }
    }

    @Test
    fun headsetKeysSwitchOffAndTheBatteryEntryOpensTheSystemPage() {
        rule.waitToSee("主要功能")
        rule.openTab("设置")
        rule.scrollTo("耳机按键控制录音")
        // The first toggleable node is taken as the headset-key switch, which starts on.
        val keys = rule.onAllNodes(isToggleable())[0]
        keys.assertIsOn()
        keys.performClick()
        // assertIsOff throws until the state flips, so runCatching turns it into a condition to
        // poll.
        rule.waitFor { runCatching { keys.assertIsOff() }.isSuccess }
        rule.scrollTo("锁屏后录音不被系统停掉")
        rule.tap("去开启")
        val opened = shadowOf(echo.app).nextStartedActivity
        // The system page is opened for this app's own package.
        assertEquals("package:${echo.app.packageName}", opened.dataString)
    }
}
