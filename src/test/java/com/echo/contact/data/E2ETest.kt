/*
 * Checks the E2E envelope between a device key pair and a server key pair. Both sides must derive
 * the same session key. A foreign key, altered ciphertext or a changed kid must fail to open. A
 * ticket claim must be answered once, under a key tied to the ticket id.
 */
package com.echo.contact.data

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class E2ETest {
    private val device = E2E.newKeyPair()
    private val server = E2E.newKeyPair()
    private val kid = E2E.deviceId(E2E.publicToStorage(device.public))

    private fun phoneKey() = E2E.sessionKey(device.private, E2E.publicToStorage(server.public), kid)
    /**
     * The server side round-trips its private key through the storage form, so that form must keep
     * the key usable.
     */
    private fun serverKey() = E2E.sessionKey(
        E2E.privateFromStorage(E2E.privateToStorage(server.private)), E2E.publicToStorage(device.public), kid)

    @Test
    fun envelopeOpensOnTheOtherSideAndRefusesForeignOrAlteredOnes() {
        val inner = JsonObject().apply { addProperty("path", "api/status") }
        val env = E2E.sealEnvelope(phoneKey(), inner, kid)
        assertEquals(inner, E2E.openEnvelope(serverKey(), env))

        // Same server and same kid, but an unrelated device key gives a session key that cannot
        // open the envelope.
        val stranger = E2E.sessionKey(E2E.newKeyPair().private, E2E.publicToStorage(server.public), kid)
        assertThrows(Exception::class.java) { E2E.openEnvelope(stranger, env) }

        val altered = env.deepCopy().apply {
            // Adding one to the first ciphertext byte must make opening fail.
            val ct = E2E.unb64u(get("ct").asString).also { it[0] = (it[0] + 1).toByte() }
            addProperty("ct", E2E.b64u(ct))
        }
        assertThrows(Exception::class.java) { E2E.openEnvelope(serverKey(), altered) }
        // The kid is bound to the envelope too, so relabelling it makes opening fail.
        val otherKid = env.deepCopy().apply { addProperty("kid", "dev-someone") }
        assertThrows(Exception::class.java) { E2E.openEnvelope(serverKey(), otherKid) }
    }

    @Test
    fun ticketClaimIsAnsweredUnderTheClaimKey() {
        val ticketText = """{"relay":"http://127.0.0.1:8970","echoPublicKey":"${E2E.publicToStorage(server.public)}","ticket":"t1"}"""
        val ticket = E2E.parseTicket(ticketText)
        val claim = E2E.buildClaim(ticket, "pixel", device)

        // the server's half: derive from the claimed device key, read the name, answer sealed
        val claimed = E2E.publicFromRaw(E2E.unb64u(claim.get("devicePublicKey").asString))
        // The claim key uses the ticket id t1 in the place where later envelopes use the device
        // id.
        val key = E2E.sessionKey(server.private, E2E.publicToStorage(claimed), "t1")
        assertEquals("pixel", E2E.openEnvelope(key, claim.getAsJsonObject("envelope")).get("name").asString)
        val answer = E2E.sealEnvelope(key, JsonObject().apply { addProperty("token", "tok") }, "t1")

        // decryptResponse takes no key, so it relies on what buildClaim left behind.
        assertEquals("tok", E2E.decryptResponse(answer).get("token").asString)
        // one answer per claim
        assertThrows(IllegalStateException::class.java) { E2E.decryptResponse(answer) }
        assertThrows(IllegalArgumentException::class.java) { E2E.parseTicket("not a ticket") }
    }
}
