/*
 * Turns a backend address plus a pairing code, or a scanned QR ticket, into a phone login token
 * and saves it through PairStore. Both claim paths drive state from Submitting to Success or
 * Error, while verifyConnection reports only through connectionMessage and checking. The code path
 * posts a plain PairClaimRequest. The ticket path parses the ticket, creates a device key pair,
 * sends an encrypted claim envelope to the relay, decrypts the reply and stores the token together
 * with the keys. All network work runs in viewModelScope.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.data.ApiClient
import com.echo.contact.data.E2E
import com.echo.contact.data.EchoApi
import com.echo.contact.data.PairStore
import com.echo.contact.data.dto.PairClaimRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * 设备配对：把后端地址 + 配对码（或扫码票据）换成手机端登录令牌，保存到 [PairStore]。
 */
class PairViewModel(app: Application) : BaseViewModel(app) {

    private val _state = MutableStateFlow<PairUiState>(PairUiState.Idle)
    val state: StateFlow<PairUiState> = _state.asStateFlow()

    private val _connectionMessage = MutableStateFlow<String?>(null)
    val connectionMessage: StateFlow<String?> = _connectionMessage.asStateFlow()

    /**
     * Acts as a guard so that only one health probe runs at a time; it is cleared at the end of
     * the probe coroutine.
     */
    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /** 已保存的后端地址，由 init 从 [PairStore] 读取。 */
    private val _initialBaseUrl = MutableStateFlow<String?>(null)
    val initialBaseUrl: StateFlow<String?> = _initialBaseUrl.asStateFlow()

    /**
     * Reads the saved address on Dispatchers.IO; initialBaseUrl stays null until this read
     * completes.
     */
    init {
        viewModelScope.launch {
            _initialBaseUrl.value = withContext(Dispatchers.IO) {
                PairStore.baseUrl(getApplication())
            }
        }
    }

    /** 测试连通（调用 health 接口）。 */
    fun verifyConnection(baseUrl: String) {
        // Repeated taps while a probe is in flight are ignored.
        if (_checking.value) return
        val url = baseUrl.trim().trimEnd(*charArrayOf())
        if (url.isBlank()) {
            _connectionMessage.value = "请先填写后端地址"
            return
        }
        _checking.value = true
        _connectionMessage.value = ""
        viewModelScope.launch {
            try {
                // A fresh client is built from the typed address, so the probe does not depend on
                // any saved pairing.
                val api = ApiClient.create(url)
                val resp = api.health()
                _connectionMessage.value = if (resp.isSuccessful) {
                    "" + resp.code() + ""
                } else {
                    "通了，但后端返回 HTTP ${resp.code()}"
                }
            } catch (e: IOException) {
                _connectionMessage.value = "${e.message}"
            } catch (e: Exception) {
                _connectionMessage.value = "${e.message}"
            }
            // This runs after either catch as well as after success, so the guard is always
            // released once the coroutine body finishes.
            _checking.value = false
        }
    }

    /** 扫码配对：解析二维码票据，生成设备密钥并换取设备 token，成功后由 [PairStore] 保存。 */
    fun claimV2(ticketText: String, fallbackBaseUrl: String, name: String) {
        val rawTicket = ticketText.trim()
        if (rawTicket.isBlank()) {
            _state.value = PairUiState.Error("二维码内容为空")
            return
        }

        // Set before launching so the UI shows Submitting immediately.
        _state.value = PairUiState.Submitting
        viewModelScope.launch {
            try {
                // If parsing throws, the generic catch reports it with the scan-pairing prefix.
                val ticket = withContext(Dispatchers.Default) { E2E.parseTicket(rawTicket) }
                val relay = ticket.relay.ifBlank { fallbackBaseUrl }.trim().trimEnd(*charArrayOf())
                if (relay.isBlank()) throw IllegalArgumentException("二维码里没有中继地址")

                // A new key pair is made per attempt, and it is persisted only after a successful
                // claim.
                val deviceKeys = withContext(Dispatchers.Default) { E2E.newKeyPair() }
                val envelope = withContext(Dispatchers.Default) {
                    E2E.buildClaim(ticket, name.trim().ifBlank { "mobile" }, deviceKeys)
                }
                val api = ApiClient.create(relay)
                val resp = api.pairClaimV2(envelope)
                val encrypted = resp.body()
                // A non-2xx response or an empty body ends the attempt here without writing to
                // PairStore.
                if (!resp.isSuccessful || encrypted == null) {
                    _state.value = PairUiState.Error(parseError(resp))
                    return@launch
                }
                val claim = withContext(Dispatchers.Default) { E2E.decryptResponse(encrypted) }
                val token = claim.get("token")?.asString.orEmpty()
                if (token.isBlank()) throw IllegalStateException("后端没有返回手机 token")
                // Values from the response override local ones. echoPublicKey falls back to the
                // ticket's key, and deviceId falls back to one derived from the stored public key.
                val echoPublicKey = claim.get("echoPublicKey")?.asString ?: ticket.echoPublicKey
                val deviceKeyStorage = E2E.publicToStorage(deviceKeys.public)
                val deviceId = claim.get("deviceId")?.asString ?: E2E.deviceId(deviceKeyStorage)
                val llm = claim.getAsJsonObject("")
                // The saved address prefers the ticket's relay, then the response's baseUrl, then
                // the relay actually used. In claim() the order differs: the response's baseUrl is
                // preferred over the typed address.
                val saveBase = ticket.relay.ifBlank {
                    claim.get("baseUrl")?.asString ?: relay
                }.trim().trimEnd(*charArrayOf())
                // When llm is null, each of the three tts fields is saved as an empty string
                // through orEmpty.
                PairStore.saveE2E(
                    app = getApplication(),
                    baseUrl = saveBase,
                    token = token,
                    name = claim.get("name")?.asString ?: name.trim().ifBlank { "mobile" },
                    echoPublicKey = echoPublicKey,
                    deviceId = deviceId,
                    devicePrivateKey = E2E.privateToStorage(deviceKeys.private),
                    devicePublicKey = deviceKeyStorage,
                    ttsUrl = llm?.get("baseUrl")?.asString.orEmpty(),
                    ttsToken = llm?.get("token")?.asString.orEmpty(),
                    ttsTlsPin = llm?.get("tlsPin")?.asString.orEmpty()
                )
                _state.value = PairUiState.Success
            } catch (e: HttpException) {
                _state.value = PairUiState.Error(parseHttp(e))
            } catch (e: IOException) {
                _state.value = PairUiState.Error("${e.message}")
            } catch (e: Exception) {
                _state.value = PairUiState.Error("扫码配对失败：${e.message}")
            }
        }
    }

    /**
     * 发起配对。
     *
     * @param baseUrl 后端地址（若后端在配对响应里给了 baseUrl，以响应为准）
     * @param code    配对码
     * @param name    手机端显示名（为空白时用 "mobile"）
     */
    fun claim(baseUrl: String, code: String, name: String) {
        val url = baseUrl.trim().trimEnd(*charArrayOf())
        val trimmedCode = code.trim()
        // Both fields are required, and nothing is sent if either is blank after trimming.
        if (url.isBlank() || trimmedCode.isBlank()) {
            _state.value = PairUiState.Error("后端地址与配对码都不能为空")
            return
        }

        _state.value = PairUiState.Submitting
        viewModelScope.launch {
            try {
                val api: EchoApi = ApiClient.create(url)
                val req = PairClaimRequest(
                    code = trimmedCode,
                    name = name.trim().ifBlank { "mobile" }
                )
                val resp = api.pairClaim(req)
                val body = resp.body()
                // Success needs all four conditions: a 2xx status, a body, ok set to true and a
                // non-blank token. A 200 response with ok true but a null token falls to the else
                // branch.
                if (resp.isSuccessful && body != null && body.ok && !body.token.isNullOrBlank()) {
                    PairStore.save(
                        app = getApplication(),
                        baseUrl = (body.baseUrl ?: url).trim().trimEnd(*charArrayOf()),
                        token = body.token,
                        name = body.name ?: name.trim().ifBlank { "mobile" }
                    )
                    _state.value = PairUiState.Success
                } else {
                    // The backend's note takes priority. Otherwise a 2xx response without a token
                    // gets a fixed message, and a failed response is passed to parseError.
                    val msg = body?.note
                        ?: if (resp.isSuccessful) "配对失败：后端未返回令牌" else parseError(resp)
                    _state.value = PairUiState.Error(msg)
                }
            } catch (e: HttpException) {
                _state.value = PairUiState.Error(parseHttp(e))
            } catch (e: IOException) {
                _state.value = PairUiState.Error("${e.message}")
            } catch (e: Exception) {
                _state.value = PairUiState.Error("${e.message}")
            }
        }
    }
}
