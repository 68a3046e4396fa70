package com.echo.contact

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.echo.contact.ui.REVIEW_STOPPED
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    @get:Rule(order = 0)
    val echo = StandInEcho()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aReviewSessionTakesATypedRoundAndEnds() {
        rule.waitToSee("主要功能")
        rule.openTab("回顾")
        rule.tap("开始回顾（允许麦克风）")
        rule.waitToSee("回顾进行中")
        rule.onNodeWithText("输入 / 粘贴轻柔审核指令…").performTextInput("今天把接口写完了")
        rule.tap("发送")
        rule.waitToSee("好的，已记下：「今天把接口写完了」。")
        assertTrue("POST api/daily-review/submit" in echo.server.received)
        rule.tap("结束回顾")
        rule.waitFor { "POST api/daily-review/stop" in echo.server.received }
    }

    @Test
    fun theBriefingIsReadADictationIsFiledAndPastDaysAreHeard() {
        // LocalDate.toString gives yyyy-MM-dd; yesterday's history row is found by that text.
        val yesterday = LocalDate.now().minusDays(1).toString()
        rule.waitToSee("主要功能")
        rule.openTab("回顾")
        speechEngineReady()
        rule.waitToSee("念今天 / 最近一次的播报")
        rule.tap("播报")
        rule.waitFor { spoken()?.contains("昨天的复盘") == true }

        // Takes the first node with this text.
        rule.onAllNodesWithText("车里口述")[0].performClick()
        rule.waitToSee("说完")
        echo.talking = true
        Thread.sleep(1_200)
        echo.talking = false
        rule.tap("说完")
        // Substring match with a long timeout, since the filed note appears only after processing.
        rule.waitToSee("整理完成", substring = true, ms = 15_000)
        assertTrue("POST api/daily-review/submit" in echo.server.received)

        rule.scrollTo(yesterday)
        rule.tap(yesterday)
        // Polls for the button without failing while it is still absent.
        rule.waitFor { rule.onAllNodesWithContentDescription("朗读全天回顾").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("朗读全天回顾").performClick()
        rule.waitFor { spoken() == "好的，已记下：「昨天的复盘」。" }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitToSee("历史回顾")
    }

    @Test
    fun aReviewRunningOnTheComputerIsStoppedFromTheOverview() {
        // Starts the review through the API before the screen reaches home, as if it came from the
        // computer.
        runBlocking { echo.api().dailyReviewStart() }
        rule.waitToSee("主要功能")
        rule.openTab("回顾")
        rule.tap("停止回顾")
        rule.waitToSee(REVIEW_STOPPED)
        assertTrue("POST api/daily-review/stop" in echo.server.received)
    }
}
