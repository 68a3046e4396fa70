package com.echo.contact

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val echo = StandInEcho(paired = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so it reads the lateinit server only after the rule's
     * before() has set it.
     */
    private val server get() = echo.server

    @Test
    fun launchShowsPairingAndTheStandInsCodeLeadsHome() {
        rule.waitToSee("配对 ECHO")
        rule.onNodeWithText("后端地址").performTextClearance()
        rule.onNodeWithText("后端地址").performTextInput(server.baseUrl)
        // Any code other than server.pairCode works here; the refusal text must show before the
        // real code is tried.
        rule.onNodeWithText("配对码").performTextInput("000000x")
        rule.onNodeWithText("配对").performClick()
        rule.waitToSee("配对码不对或已用过")
        rule.onNodeWithText("000000x").performTextClearance()
        rule.onNodeWithText("配对码").performTextInput(server.pairCode)
        rule.onNodeWithText("配对").performClick()
        rule.waitToSee("主要功能")
        // Home shows exactly five bottom-bar tabs.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertCountEquals(5)
        assertTrue("POST api/pair/phone/claim" in server.received)
        // The status poll follows pairing on its own schedule, so the test waits for it instead of
        // asserting at once.
        rule.waitFor { "GET api/status" in server.received }

        // unpairing clears the pairing and shows the pairing screen again
        rule.openTab("设置")
        rule.tap("断开并重新配对")
        rule.waitToSee("配对 ECHO")
    }

    @Test
    fun aTicketPairsAndThenEveryCallGoesThroughTheEnvelope() {
        rule.waitToSee("配对 ECHO")
        rule.onNodeWithText("后端地址").performTextClearance()
        rule.onNodeWithText("后端地址").performTextInput(server.baseUrl)
        rule.onNodeWithText("测试连接").performClick()
        rule.waitToSee("200")
        rule.onNodeWithText("二维码内容").performTextInput(server.ticketText())
        rule.onNodeWithText("扫码配对").performClick()
        rule.waitToSee("主要功能")
        rule.waitFor { "GET api/status" in server.received }
        // Keeps only the calls after the last entry containing "pair": a log of a pairing call
        // followed by two e2e posts leaves those two posts. If no entry matches, indexOfLast gives
        // -1 and the whole log is kept.
        val afterPairing = server.onTheWire.drop(server.onTheWire.indexOfLast { "pair" in it } + 1)
        // The isNotEmpty check is needed because all() is true on an empty list.
        assertTrue(afterPairing.isNotEmpty() && afterPairing.all { it == "POST api/e2e" })
    }
}
