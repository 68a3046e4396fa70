package com.echo.contact

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val echo = StandInEcho()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun webViewIn(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun theTopCardCopiesTheAddressAndOpensTheDshPageWithTheToken() {
        rule.waitToSee("主要功能")
        rule.onNodeWithContentDescription("展开").performClick()
        rule.tap("复制")
        rule.waitToSee("已复制")
        val clip = echo.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("后端地址：${echo.server.baseUrl}", clip.getItemAt(0).text.toString())

        rule.waitFor { rule.shows("经中继 · 只读，在 App 内打开") }
        rule.onNode(hasText("打开") and hasClickAction()).performClick()
        rule.waitToSee("${echo.server.baseUrl}/dsh/")
        var web: WebView? = null
        rule.waitFor { web = webViewIn(rule.activity.window.decorView); web != null }
        val shadow = shadowOf(web)
        assertEquals("${echo.server.baseUrl}/dsh/", shadow.lastLoadedUrl)
        assertEquals("Bearer ${com.echo.contact.data.PairStore.token(echo.app)}", shadow.lastAdditionalHttpHeaders["Authorization"])
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitToSee("主要功能")
    }
}
