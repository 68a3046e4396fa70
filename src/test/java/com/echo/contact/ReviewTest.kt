package com.echo.contact

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
