/*
 * Robolectric checks of the data rules on a real application context. They cover which pairing
 * kind keeps the TTS relay and how a base URL is normalized. They also check when the web page's
 * bearer token is attached, that the E2E interceptor leaves other hosts alone but throws on a
 * broken key, and that page cookies don't follow a redirect to another host.
 */
package com.echo.contact.data

import android.app.Application
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.echo.contact.ui.DshWebViewClient
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun ticketPairingSavesTheTtsRelayThatBackendTtsReadsAndCodePairingClearsIt() {
        val keys = E2E.newKeyPair()
        val pub = E2E.publicToStorage(keys.public)
        // Ticket pairing stores a TTS relay URL and its key, after which BackendTts must report
        // itself available and ttsToken must return that key.
        PairStore.saveE2E(app, "http://127.0.0.1:8970", "tok", "pixel", pub, E2E.deviceId(pub),
            E2E.privateToStorage(keys.private), pub, "http://127.0.0.1:9000/tts", "relay-key", "")
        assertTrue(PairStore.e2eReady(app))
        assertTrue(BackendTts.available(app))
        assertEquals("relay-key", PairStore.ttsToken(app))

        // A later code pairing replaces the E2E state, so the relay goes with it while the device
        // stays paired.
        PairStore.save(app, "http://127.0.0.1:8970", "tok2", "pixel")
        assertTrue(PairStore.isPaired(app))
        assertFalse(PairStore.e2eReady(app))
        assertFalse(BackendTts.available(app))

        PairStore.clear(app)
        assertFalse(PairStore.isPaired(app))
    }

    @Test
    fun baseUrlLosesApiSuffixAndEndsWithSlash() {
        // Surrounding spaces are trimmed as well, and an already normalized URL comes back
        // unchanged.
        assertEquals("http://h:8970/", ApiClient.normalizeBaseUrl(" http://h:8970/api "))
        assertEquals("http://h:8970/", ApiClient.normalizeBaseUrl("http://h:8970/"))
    }

    @Test
    fun webPageTokenGoesOnlyToTheSameOrigin() {
        val page = "http://127.0.0.1:8970/dsh/"
        val same = DshWebRequestPolicy.decide("http://127.0.0.1:8970/dsh/app.js", page, "tok")
        assertTrue(same.attach)
        assertEquals("Bearer tok", same.bearer)
        // Port 8971 against the page's 8970 is another origin, so no token is attached.
        assertEquals(DshWebAuthReason.CROSS_ORIGIN,
            DshWebRequestPolicy.decide("http://127.0.0.1:8971/x", page, "tok").reason)
        // An https URL with and without an explicit :443 counts as one origin.
        assertTrue(DshWebRequestPolicy.decide("https://h/x", "https://h:443/", "tok").attach)
        // A blank token counts as no token.
        assertEquals(DshWebAuthReason.NO_TOKEN, DshWebRequestPolicy.decide(page, page, " ").reason)
        assertEquals(DshWebAuthReason.NOT_HTTP, DshWebRequestPolicy.decide("data:x", page, "tok").reason)
    }

    @Test
    fun sealingStaysOnThePairedHostAndNeverFallsBackToPlainText() {
        val keys = E2E.newKeyPair()
        val pub = E2E.publicToStorage(keys.public)
        fun pair(private: String) = PairStore.saveE2E(app, "http://127.0.0.1:8970", "tok", "pixel", pub,
            E2E.deviceId(pub), private, pub, "", "", "")
        val sent = mutableListOf<Request>()
        // E2EInterceptor runs first, and the second interceptor records what would be sent and
        // answers 200 with {} instead of a network call.
        val client = OkHttpClient.Builder().addInterceptor(E2EInterceptor { app }).addInterceptor { chain ->
            sent += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }.build()
        pair(E2E.privateToStorage(keys.private))
        val elsewhere = Request.Builder().url("http://127.0.0.2:8970/api/status").header("Authorization", "Bearer x").build()
        client.newCall(elsewhere).execute().close()
        assertEquals(elsewhere.url, sent.single().url)
        assertEquals("Bearer x", sent.single().header("Authorization"))

        // With a stored private key cut short by 8 characters, a call to the paired host must
        // throw instead of going out as plain text, which leaves sent at one request.
        pair(E2E.privateToStorage(keys.private).dropLast(8))
        assertThrows(IOException::class.java) {
            client.newCall(Request.Builder().url("http://127.0.0.1:8970/api/status").build()).execute()
        }
        assertEquals(1, sent.size)
    }

    @Test
    fun pageCookiesDoNotFollowARedirectToAnotherHost() {
        val cookies = mutableListOf<String?>()
        val other = HttpServer.create(InetSocketAddress(0), 0).apply {
            // Records the Cookie header of each request this server receives, or null when there
            // is none.
            createContext("/") { ex -> cookies += ex.requestHeaders.getFirst("Cookie"); ex.sendResponseHeaders(200, -1); ex.close() }
            start()
        }
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.responseHeaders.add("Location", "http://localhost:${other.address.port}/app.js")
                ex.sendResponseHeaders(302, -1); ex.close()
            }
            start()
        }
        val pageUrl = "http://127.0.0.1:${page.address.port}/dsh/"
        // The cookie is set only for the page's own URL.
        CookieManager.getInstance().setCookie(pageUrl, "sid=1")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(pageUrl + "app.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        DshWebViewClient(pageUrl, { "tok" }, {}, {}, {}, {}).shouldInterceptRequest(WebView(app), request)
        page.stop(0); other.stop(0)
        // Exactly one request reached the other server, and it carried no Cookie header.
        assertEquals(listOf<String?>(null), cookies)
    }
}
