package com.echo.contact

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    @get:Rule(order = 0)
    val echo = StandInEcho()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openCommands() {
        rule.waitToSee("主要功能")
        rule.openTab("指令")
        rule.waitToSee("对 ECHO 说…")
    }

    @Test
    fun typedCommandIsFollowedUntilDoneAndItsReplyShown() {
        openCommands()
        rule.onNodeWithText("对 ECHO 说…").performTextInput("明天九点提醒我开会")
        rule.onNodeWithText("发送").performClick()
        rule.waitToSee("已完成", ms = 15_000)
        rule.waitToSee("好的，已记下：「明天九点提醒我开会」。")
        assertTrue("POST api/assistant/command" in echo.server.received)
    }

    @Test
    fun anEmptyCommandIsRefusedBeforeAnythingIsSent() {
        openCommands()
        rule.onNodeWithText("发送").performClick()
        rule.waitForIdle()
        assertEquals(0, echo.server.received.count { it == "POST api/assistant/command" })
    }
}
