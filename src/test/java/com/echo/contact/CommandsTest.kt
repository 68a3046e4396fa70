package com.echo.contact

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import com.echo.contact.data.dto.CommandRequest
import com.echo.contact.ui.NOTE_EMPTY_TEXT
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /**
     * Waits for home before opening the tab, then for the input hint that shows the tab has
     * loaded.
     */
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
        rule.waitToSee(NOTE_EMPTY_TEXT)
        // A count of zero shows that no command post reached the server at all.
        assertEquals(0, echo.server.received.count { it == "POST api/assistant/command" })
    }

    @Test
    fun historySearchMoreAndAnAgentSession() {
        // Seeds seven commands through the API before the screen loads. The first view is expected
        // to show 第 7 but not 第 2 until 显示全部 is tapped.
        runBlocking { (1..7).forEach { echo.api().sendCommand(CommandRequest("第 $it 件事")) } }
        openCommands()
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.waitToSee("第 7 件事")
        assertFalse(rule.shows("第 2 件事"))
        rule.onNodeWithText("显示全部").performClick()
        // The footer text confirms that all seven entries loaded.
        rule.scrollTo("共 7 条，没有更多了")
        rule.scrollTo("搜索指令", down = false)
        rule.onNodeWithText("搜索指令").performTextInput("第 3")
        // Search is judged by 第 7 leaving the list. The api/commands request is checked
        // afterwards.
        rule.waitFor { !rule.shows("第 7 件事") }
        assertTrue(echo.server.received.any { it == "GET api/commands" })
        rule.waitToSee("打开会话 →")
        rule.onNodeWithText("打开会话 →").performClick()
        rule.waitToSee("好的，已记下：「第 3 件事」。")
        // The speech engine is reported ready only now, just before the read-aloud button is used.
        speechEngineReady()
        // Taps the second read-aloud button; the wait below checks that the reply text was spoken.
        rule.onAllNodesWithContentDescription("朗读这条消息")[1].performClick()
        rule.waitFor { spoken() == "好的，已记下：「第 3 件事」。" }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitToSee("对 ECHO 说…")
    }

    @Test
    fun holdingThePillRecordsAndReleasingSendsTheVoiceCommand() {
        rule.waitToSee("主要功能")
        // On home the currently selected Role.Tab node serves as the pill.
        val pill = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and isSelected())
        pill.performTouchInput { down(center) }
        // Advances the compose clock 600 ms with the finger down, before the tone starts.
        rule.mainClock.advanceTimeBy(600)
        echo.talking = true
        Thread.sleep(1_200)
        echo.talking = false
        pill.performTouchInput { up() }
        rule.openTab("指令")
        rule.waitToSee("已完成", ms = 20_000)
        assertTrue("POST api/assistant/voice-command" in echo.server.received)
        rule.waitToSee("听到一段", substring = true)
    }

    @Test
    fun slidingOffThePillCancelsAndSendsNothing() {
        rule.waitToSee("主要功能")
        val pill = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and isSelected())
        pill.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(600)
        echo.talking = true
        Thread.sleep(800)
        // Dragging 400 px up before lifting slides off the pill. Only the cancel note may follow,
        // and no voice post.
        pill.performTouchInput { moveBy(Offset(0f, -400f)); up() }
        rule.openTab("指令")
        rule.waitToSee("这次录音取消了，没有发出去")
        assertFalse("POST api/assistant/voice-command" in echo.server.received)
    }

    @Test
    fun withoutEchoTheCommandsTabSaysItCantBeReached() {
        openCommands()
        // Stops the server mid-test so the refresh fails.
        echo.server.stop()
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.waitToSee("连不上 ECHO")
    }
}
