package com.echo.contact.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        PairStore.saveE2E(app, "http://127.0.0.1:8970", "tok", "pixel", pub, E2E.deviceId(pub),
            E2E.privateToStorage(keys.private), pub, "http://127.0.0.1:9000/tts", "relay-key", "")
        assertTrue(PairStore.e2eReady(app))
        assertTrue(BackendTts.available(app))
        assertEquals("relay-key", PairStore.ttsToken(app))

        PairStore.save(app, "http://127.0.0.1:8970", "tok2", "pixel")
        assertTrue(PairStore.isPaired(app))
        assertFalse(PairStore.e2eReady(app))
        assertFalse(BackendTts.available(app))

        PairStore.clear(app)
        assertFalse(PairStore.isPaired(app))
    }

    @Test
    fun baseUrlLosesApiSuffixAndEndsWithSlash() {
        assertEquals("http://h:8970/", ApiClient.normalizeBaseUrl(" http://h:8970/api "))
        assertEquals("http://h:8970/", ApiClient.normalizeBaseUrl("http://h:8970/"))
    }

    @Test
    fun webPageTokenGoesOnlyToTheSameOrigin() {
        val page = "http://127.0.0.1:8970/dsh/"
        val same = DshWebRequestPolicy.decide("http://127.0.0.1:8970/dsh/app.js", page, "tok")
        assertTrue(same.attach)
        assertEquals("Bearer tok", same.bearer)
        assertEquals(DshWebAuthReason.CROSS_ORIGIN,
            DshWebRequestPolicy.decide("http://127.0.0.1:8971/x", page, "tok").reason)
        assertTrue(DshWebRequestPolicy.decide("https://h/x", "https://h:443/", "tok").attach)
        assertEquals(DshWebAuthReason.NO_TOKEN, DshWebRequestPolicy.decide(page, page, " ").reason)
        assertEquals(DshWebAuthReason.NOT_HTTP, DshWebRequestPolicy.decide("data:x", page, "tok").reason)
    }
}
