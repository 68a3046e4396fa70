/*
 * Covers the home top card. The first test copies the backend address to the clipboard, then opens
 * the read-only dsh page in an in-app WebView. That page must load the server's /dsh/ URL with the
 * stored pairing token as a Bearer header. The second test feeds the WebView's client a main-frame
 * request for a page the server lacks and checks the failure card. Retry must build a fresh
 * WebView, and close must return home.
 */
package com.echo.contact

import android.content.ClipboardManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * Depth-first search: returns the view itself if it is a WebView, else the first WebView found
     * among a group's children in index order, else null.
     */
    private fun webViewIn(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    private fun openDshPage(): WebView {
        rule.waitFor { rule.shows("经中继 · 只读，在 App 内打开") }
        // Combined with hasClickAction to select the button node carrying this text.
        rule.onNode(hasText("打开") and hasClickAction()).performClick()
        var web: WebView? = null
        // The WebView lives in the activity's view tree, not in compose semantics, so it is found
        // through the decor view. The assignment inside the lambda carries the result out.
        rule.waitFor { web = webViewIn(rule.activity.window.decorView); web != null }
        return web!!
    }

    @Test
    fun theTopCardCopiesTheAddressAndOpensTheDshPageWithTheToken() {
        rule.waitToSee("主要功能")
        rule.onNodeWithContentDescription("展开").performClick()
        rule.tap("复制")
        rule.waitToSee("已复制")
        val clip = echo.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("后端地址：${echo.server.baseUrl}", clip.getItemAt(0).text.toString())

        val shadow = shadowOf(openDshPage())
        rule.waitToSee("${echo.server.baseUrl}/dsh/")
        assertEquals("${echo.server.baseUrl}/dsh/", shadow.lastLoadedUrl)
        // The header must equal the token PairStore holds for this app.
        assertEquals("Bearer ${com.echo.contact.data.PairStore.token(echo.app)}", shadow.lastAdditionalHttpHeaders["Authorization"])
        // System back closes the page and returns home.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitToSee("主要功能")
    }

    @Test
    fun aPageTheServerLacksShowsTheFailureCardWithRetryAndClose() {
        rule.waitToSee("主要功能")
        val web = openDshPage()
        val page = "${echo.server.baseUrl}/dsh/gone"
        // the host's web engine asks the app's client for the page's main document
        val asked = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(page)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(web).webViewClient.shouldInterceptRequest(web, asked)
        rule.waitToSee("地址不存在（404）")
        assertTrue("GET dsh/gone" in echo.server.received)
        rule.tap("重试")
        var fresh: WebView? = null
        // Retry must swap in a different WebView instance; !== tells it apart from the old one.
        rule.waitFor { fresh = webViewIn(rule.activity.window.decorView); fresh != null && fresh !== web }
        assertEquals(false, rule.shows("地址不存在（404）"))
        // Sends the same request through the new view's client before closing.
        shadowOf(fresh).webViewClient.shouldInterceptRequest(fresh!!, asked)
        rule.tap("关闭")
        rule.waitToSee("主要功能")
    }
}
