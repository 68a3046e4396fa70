package com.echo.contact.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.echo.contact.data.dto.PairClaimRequest
import com.echo.stub.EchoStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = EchoStubServer(0).start()

    @After
    fun stop() = server.stop()

    @Test
    fun codePairingGivesATokenThatLaterCallsNeed() = runBlocking {
        val api = ApiClient.create(server.baseUrl)
        assertEquals(401, api.status().code())
        assertEquals(403, api.pairClaim(PairClaimRequest("000000x")).code())
        val claim = api.pairClaim(PairClaimRequest(server.pairCode, "pixel")).body()!!
        PairStore.save(app, server.baseUrl, claim.token!!, "pixel")
        // The same api instance, created before pairing, is expected to send the token saved just
        // now.
        assertTrue(api.status().body()!!.dshWebUrl!!.endsWith("/dsh/"))
    }

    @Test
    fun afterTicketPairingEveryCallGoesThroughTheEnvelope() = runBlocking {
        val api = ApiClient.create(server.baseUrl)
        val ticket = E2E.parseTicket(server.ticketText())
        val keys = E2E.newKeyPair()
        val claim = E2E.decryptResponse(api.pairClaimV2(E2E.buildClaim(ticket, "pixel", keys)).body()!!)
        val pub = E2E.publicToStorage(keys.public)
        PairStore.saveE2E(app, server.baseUrl, claim.get("token").asString, "pixel", claim.get("echoPublicKey").asString,
            claim.get("deviceId").asString, E2E.privateToStorage(keys.private), pub, "", "", "")
        // Pairing calls are cleared so that only the calls below are counted.
        server.onTheWire.clear()

        assertEquals(1, api.meetings().body()!!.items.size)
        val tts = api.tts(com.echo.contact.data.dto.TtsRequest("你好"))
        // Headers of the inner reply come through the envelope.
        assertEquals("stand-in", tts.headers()["X-Echo-Tts-Engine"])
        // On the wire both calls are envelope posts, while received holds their inner paths.
        assertEquals(listOf("POST api/e2e", "POST api/e2e"), server.onTheWire.toList())
        assertTrue("GET api/meetings" in server.received)
        assertFalse(server.onTheWire.any { "meetings" in it })
    }
}
