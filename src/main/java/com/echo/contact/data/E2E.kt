/*
 * End-to-end pairing and envelope between the phone and the ECHO server.
 *
 * Scheme (the server implements the other half):
 *  - Keys: EC P-256. One device key pair serves both ECDH agreement and ES256 proofs. Public keys
 *    travel as base64url (no padding) of the uncompressed point (65 bytes, 0x04|X|Y); the device
 *    private key is stored as base64url of its PKCS#8 encoding.
 *  - Ticket (QR text): JSON {"relay": base URL, "echoPublicKey": server public key, "ticket": id}.
 *  - Key: k = HKDF-SHA256(ikm = ECDH(own private, peer public), salt = "echo-e2e-v1",
 *    info = kid, 32 bytes), used as an AES-256 key.
 *  - Envelope: {"v": 1, "kid": kid, "iv": b64u(12 random bytes), "ct": b64u(AES-GCM(k, iv,
 *    plaintext = UTF-8 JSON, aad = UTF-8 kid, 128-bit tag))}. Requests use kid = device id;
 *    the server answers sealed under the same key and kid.
 *  - Claim v2: {"v": 2, "ticket": id, "devicePublicKey": b64u, "envelope": seal(k, {"name": …,
 *    "ts": seconds}, kid = ticket id)} with k from the device key and the ticket's server key. The
 *    reply is an envelope with that kid, sealed under the same k.
 *  - Device id: "dev-" + the first 16 base64url characters of SHA-256 over the public key bytes.
 *  - DPoP proof: b64u(header).b64u(payload).b64u(signature), header {"typ":"dpop+jwt","alg":"ES256",
 *    "jwk": device public key}, payload {"jti": uuid, "iat": seconds, "ath": b64u(SHA-256(token))},
 *    signature SHA256withECDSA (DER) over "header.payload".
 */
package com.echo.contact.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2E {
    private const val CURVE = "secp256r1"
    private const val COORD = 32
    private val SALT = "echo-e2e-v1".toByteArray(Charsets.UTF_8)
    private val random = SecureRandom()

    /** Keys of claims sent and not yet answered, by ticket id. */
    private val claimKeys = ConcurrentHashMap<String, SecretKey>()

    data class Ticket(val relay: String, val echoPublicKey: String, val ticket: String)

    fun b64u(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun unb64u(text: String): ByteArray = Base64.getUrlDecoder().decode(text.trim().trimEnd('='))

    private val ecSpec: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec(CURVE))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    fun newKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec(CURVE), random)
            generateKeyPair()
        }

    fun publicToStorage(key: PublicKey): String {
        val w = (key as ECPublicKey).w
        return b64u(byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY))
    }

    private fun fixed(n: BigInteger): ByteArray {
        val raw = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(COORD - raw.size) + raw
    }

    fun publicFromRaw(raw: ByteArray): PublicKey {
        require(raw.size == 1 + 2 * COORD && raw[0] == 4.toByte()) { "bad public key" }
        val x = BigInteger(1, raw.copyOfRange(1, 1 + COORD))
        val y = BigInteger(1, raw.copyOfRange(1 + COORD, raw.size))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), ecSpec))
    }

    fun privateToStorage(key: PrivateKey): String = b64u(key.encoded)

    fun privateFromStorage(text: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64u(text)))

    fun deviceId(publicStorage: String): String =
        "dev-" + b64u(sha256(unb64u(publicStorage))).take(16)

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** The AES key shared by [own] and the holder of [peerPublic] for [kid]. */
    fun sessionKey(own: PrivateKey, peerPublic: String, kid: String): SecretKey {
        val z = KeyAgreement.getInstance("ECDH").run {
            init(own)
            doPhase(publicFromRaw(unb64u(peerPublic)), true)
            generateSecret()
        }
        val prk = hmac(SALT, z)
        val okm = hmac(prk, kid.toByteArray(Charsets.UTF_8) + 1.toByte())
        return SecretKeySpec(okm, "AES")
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    fun sealEnvelope(key: SecretKey, inner: JsonObject, kid: String): JsonObject {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD(kid.toByteArray(Charsets.UTF_8))
            doFinal(inner.toString().toByteArray(Charsets.UTF_8))
        }
        return JsonObject().apply {
            addProperty("v", 1)
            addProperty("kid", kid)
            addProperty("iv", b64u(iv))
            addProperty("ct", b64u(ct))
        }
    }

    /** Opens an envelope sealed under [key]; an altered or foreign envelope throws. */
    fun openEnvelope(key: SecretKey, envelope: JsonObject): JsonObject {
        val kid = envelope.get("kid").asString
        val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64u(envelope.get("iv").asString)))
            updateAAD(kid.toByteArray(Charsets.UTF_8))
            doFinal(unb64u(envelope.get("ct").asString))
        }
        return JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
    }

    fun parseTicket(raw: String): Ticket {
        val json = try {
            JsonParser.parseString(raw.trim()).asJsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("二维码内容不是 ECHO 配对票据")
        }
        val pub = json.get("echoPublicKey")?.asString.orEmpty()
        val id = json.get("ticket")?.asString.orEmpty()
        require(pub.isNotBlank() && id.isNotBlank()) { "二维码票据缺少公钥或票据号" }
        return Ticket(json.get("relay")?.asString.orEmpty(), pub, id)
    }

    fun buildClaim(ticket: Ticket, name: String, keys: KeyPair): JsonObject {
        val key = sessionKey(keys.private, ticket.echoPublicKey, ticket.ticket)
        claimKeys[ticket.ticket] = key
        val inner = JsonObject().apply {
            addProperty("name", name)
            addProperty("ts", System.currentTimeMillis() / 1000)
        }
        return JsonObject().apply {
            addProperty("v", 2)
            addProperty("ticket", ticket.ticket)
            addProperty("devicePublicKey", publicToStorage(keys.public))
            add("envelope", sealEnvelope(key, inner, ticket.ticket))
        }
    }

    /** Opens the server's answer to the claim built last for the same ticket. */
    fun decryptResponse(json: JsonObject): JsonObject {
        val kid = json.get("kid")?.asString.orEmpty()
        val key = claimKeys.remove(kid) ?: throw IllegalStateException("没有与这个应答对应的配对请求")
        return openEnvelope(key, json)
    }

    fun dpopProof(keys: KeyPair, token: String): String {
        val header = JsonObject().apply {
            addProperty("typ", "dpop+jwt")
            addProperty("alg", "ES256")
            addProperty("jwk", publicToStorage(keys.public))
        }
        val payload = JsonObject().apply {
            addProperty("jti", UUID.randomUUID().toString())
            addProperty("iat", System.currentTimeMillis() / 1000)
            addProperty("ath", b64u(sha256(token.toByteArray(Charsets.UTF_8))))
        }
        val signingInput = b64u(header.toString().toByteArray(Charsets.UTF_8)) + "." +
            b64u(payload.toString().toByteArray(Charsets.UTF_8))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(signingInput.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return signingInput + "." + b64u(signature)
    }
}
