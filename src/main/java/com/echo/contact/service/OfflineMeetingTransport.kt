/*
 * Builds user-facing notes for failed segment uploads and formats segment sizes in B, KB or MB.
 */
package com.echo.contact.service

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Locale
import com.echo.contact.data.ApiClient
import com.echo.contact.data.EchoApi
import com.echo.contact.data.dto.CommandResponse
import com.echo.contact.data.dto.MeetingPausesRequest
import com.echo.contact.data.dto.MeetingSegmentResponse
import com.echo.contact.data.dto.MeetingStartPhoneResponse
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

fun isUploadTimeout(e: Throwable): Boolean = e is InterruptedIOException

fun uploadFailureNote(seq: Int, bytes: Int, e: Throwable): String {
    val head = "第 $seq 段（${megabytesText(bytes)}）"
    val resume = "重试中：已传过的段不会重传，下次从第 $seq 段接着传"
    return when {
        // SocketTimeoutException is itself an InterruptedIOException, so it must be tested first
        // to get its own message.
        e is SocketTimeoutException ->
            "$head 上传超时 —— 这段太大 / 网太慢（连续 ${ApiClient.UPLOAD_TIMEOUT_S} 秒一个字节都没传出去）。$resume"
        isUploadTimeout(e) ->
            "$head 上传超时 —— 这段太大 / 网太慢（单段最多等 ${ApiClient.UPLOAD_CALL_TIMEOUT_S} 秒还没传完）。$resume"
        else -> "$head 没发出去：${e.javaClass.simpleName}${e.message?.let { "（$it）" } ?: ""}"
    }
}

fun megabytesText(bytes: Int): String {
    if (bytes <= 0) return "0 B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    return when {
        mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
        // Locale.US keeps the decimal point: 2048 gives 2 KB, 1572864 gives 1.5 MB, and 500 stays
        // 500 B.
        kb >= 1.0 -> String.format(Locale.US, "%.0f KB", kb)
        else -> "$bytes B"
    }
}

/*
 * Syncs a meeting recorded offline with the server by probing health, starting the meeting,
 * uploading WAV segments, stopping it and reporting pause intervals, with every call keyed by the
 * caller's clientId. Each method catches all exceptions and wraps the HTTP response in a sealed
 * outcome, so callers never receive a throw. Non-2xx codes, empty bodies and ok=false bodies are
 * sorted into SyncFailure kinds plus a retryable flag, and the server's message text is scanned
 * for busy or rejection wording. The meeting status endpoint is read as raw JSON through lenient
 * helpers that try camelCase and snake_case keys and fall back to blank, 0 or false.
 */
/**
 * 离线会议同步的线上实装：探活 = health；开始/分段上传/收尾 = meetingStartPhoneWithId/
 * meetingSegmentWithId/meetingStop（都带调用方 clientId）；读 /meeting/status 做身份/段数对账；
 * 上报暂停区间 = meetingPauses（后端没有这个接口时按 unsupported 处理，见 PauseOutcome）。
 * 错误统一归类成 SyncFailure。
 */
class OfflineMeetingTransport(
    private val api: EchoApi,
    /** 分段上传用的 API，缺省与 [api] 相同。 */
    private val uploadApi: EchoApi = api,
) : OfflineTransport {

    /**
     * Any HTTP answer yields its status code, even an error one, and only a thrown exception gives
     * a null code, so callers can tell "no answer" apart from "answered with an error".
     */
    override suspend fun reachable(): ProbeResult = try {
        val r = api.health()
        // 非 2xx 时用状态码粗分原因
        ProbeResult(code = r.code(), detail = if (r.isSuccessful) "" else shortReason(r.code()))
    } catch (e: Exception) {
        // The note is the exception's simple class name plus ": message" when a message exists,
        // e.g. "IOException: closed".
        ProbeResult(code = null, detail = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}")
    }

    override suspend fun activeMeeting(): ActiveMeeting? = try {
        val r = api.meetingStatusJson()
        // A non-2xx reply or an empty body becomes blank and returns null, the same result as an
        // exception caught below.
        val raw = if (r.isSuccessful) r.body()?.string().orEmpty() else ""
        if (raw.isBlank()) null else {
            // jsonOf never throws, so malformed or non-object JSON still produces an ActiveMeeting
            // with active=false, ids 0 and blank strings rather than null.
            val o = jsonOf(raw)
            ActiveMeeting(
                recording = bool(o, "active"),
                meetingId = intOf(o, "meetingId", "meeting_id"),
                source = str(o, "source"),
                note = str(o, "folder"),
                clientId = str(o, "clientId", "client_id"),
            )
        }
    } catch (_: Exception) {
        // 读不到状态时返回 null
        null
    }

    override suspend fun startMeeting(req: StartRequest): StartOutcome = try {
        val r = api.meetingStartPhoneWithId(req.source, req.clientId, req.startedAt, req.endedAt)
        val body: MeetingStartPhoneResponse? = r.body()
        when {
            !r.isSuccessful -> {
                val f = failureOf(r.code())
                // For an HTTP failure, both the classification and whether to retry come only from
                // the status code.
                StartOutcome.Failed("服务端没收下这场会的开始（HTTP ${r.code()}，${failureText(f)}）", retryable = failureRetryable(f))
            }
            // A 2xx reply with no body is retryable because no meeting id could be read from it.
            body == null ->
                StartOutcome.Failed("服务端回了空响应（读不到会议 id）", retryable = true)
            !body.ok -> {
                val msg = (body.message ?: "").ifBlank { "服务端说没开始" }
                // 「已在录另一场」= 忙，可重试（等它录完）；明确的契约/权限拒绝才不可重试
                val busy = looksBusy(msg)
                // Retryable unless the message reads as an explicit rejection and not as busy:
                // "参数缺失" is not retryable, "正在录另一场" is, and an unrecognised message is retryable.
                // Busy wins when both match, so "拒绝：正在录" stays retryable.
                StartOutcome.Failed(
                    "服务端没开始这场会：$msg",
                    retryable = busy || !looksLikeRejection(msg),
                )
            }
            else -> StartOutcome.Ok(meetingId = body.effectiveMeetingId)
        }
    } catch (e: Exception) {
        // Every exception, including network errors, is treated as transient.
        StartOutcome.Failed("联系不上 ECHO：${e.message}", retryable = true)
    }

    override suspend fun uploadSegment(req: UploadRequest): SegmentOutcome = try {
        // The WAV bytes go out as the raw body with the format's content type, sent through
        // uploadApi so uploads can use a separate client.
        val body = req.wav.toRequestBody(req.format.contentType.toMediaType())
        val r = uploadApi.meetingSegmentWithId(req.clientId, req.seq, req.startedAt, req.source, body)
        val resp: MeetingSegmentResponse? = r.body()
        when {
            !r.isSuccessful -> {
                val f = failureOf(r.code())
                SegmentOutcome.Failed(f, "第 ${req.seq} 段没被收下（HTTP ${r.code()}，${failureText(f)}）", retryable = failureRetryable(f))
            }
            resp == null ->
                SegmentOutcome.Failed(SyncFailure.SERVER_ERROR, "第 ${req.seq} 段的回包是空的", retryable = true)
            !resp.ok -> {
                val msg = (resp.message ?: "").ifBlank { "服务端没说是为什么" }
                // Unlike startMeeting there is no rejection wording check: anything not worded as
                // busy is REJECTED, and retryability then follows the failure kind.
                val f = if (looksBusy(msg)) SyncFailure.SERVER_BUSY else SyncFailure.REJECTED
                SegmentOutcome.Failed(f, "第 ${req.seq} 段被服务端拒了：$msg", retryable = failureRetryable(f))
            }
            else -> SegmentOutcome.Ok(
                serverMeetingId = resp.effectiveMeetingId,
                serverCount = resp.effectiveCount,
                duplicate = resp.duplicate,
            )
        }
    } catch (e: Exception) {
        // Exceptions map to UNREACHABLE and are always retryable, and the note carries the
        // sequence number and payload byte size.
        SegmentOutcome.Failed(SyncFailure.UNREACHABLE, uploadFailureNote(req.seq, req.wav.size, e), retryable = true)
    }

    override suspend fun segmentCount(clientId: String, meetingId: Int): CountOutcome = try {
        // 用会议状态做身份对账：状态里录的是本会话时才读它的段数
        val r = api.meetingStatusJson()
        val raw = if (r.isSuccessful) r.body()?.string().orEmpty() else ""
        if (raw.isBlank()) {
            CountOutcome.Failed(SyncFailure.UNREACHABLE, "读不到 ECHO 的会议状态，没法对账")
        } else {
            val o = jsonOf(raw)
            // Another meeting's segment count is never returned: a mismatch is SERVER_BUSY, so the
            // caller can retry later.
            if (matches(o, clientId, meetingId)) {
                // 段数字段缺省时读成 0
                CountOutcome.Ok(intOf(o, "segments", "segmentCount", "segment_count"))
            } else {
                CountOutcome.Failed(
                    SyncFailure.SERVER_BUSY,
                    "ECHO 正在录另一场（或认不出这一场），读不到这一场的段数：服务端需要能按 clientId 回报段数",
                )
            }
        }
    } catch (e: Exception) {
        CountOutcome.Failed(SyncFailure.UNREACHABLE, "读 ECHO 的会议状态出错：${e.message}")
    }

    /** 状态在录的是不是【本会话】（以 clientId 为准、缺省退回 meetingId 比）。拿不准=否。 */
    private fun matches(status: JsonObject, clientId: String, meetingId: Int): Boolean {
        val cid = str(status, "clientId", "client_id")
        // A non-blank clientId in the status decides the match even if meetingId agrees, so status
        // {clientId:"a", meetingId:7} against ("b", 7) is false. Without one, meetingId must be
        // positive, because intOf returns 0 for an absent field and 0 would otherwise match.
        return if (cid.isNotBlank()) cid == clientId else meetingId > 0 && intOf(status, "meetingId", "meeting_id") == meetingId
    }

    override suspend fun stopMeeting(req: StopRequest): StopOutcome = try {
        // The label for messages is the clientId, else "会议 N" for a positive id, else a generic
        // phrase.
        val who = req.clientId.ifBlank { if (req.meetingId > 0) "会议 ${req.meetingId}" else "这一场" }
        // 按 clientId 收尾；clientId 为空时不带
        val r = api.meetingStop(clientId = req.clientId.trim().takeIf { it.isNotEmpty() })
        val body: CommandResponse? = r.body()
        when {
            !r.isSuccessful -> {
                val f = failureOf(r.code())
                StopOutcome.Failed(f, "$who：服务端没收下收尾（HTTP ${r.code()}，${failureText(f)}）", failureRetryable(f), true)
            }
            body == null ->
                StopOutcome.Failed(SyncFailure.SERVER_ERROR, "$who：收尾的回包是空的", true, true)
            body.ok ->
                StopOutcome.Ok(alreadyStopped = false, note = body.message ?: "")
            else -> {
                val msg = body.message?.trim().orEmpty()
                // The already-stopped check runs first, so that wording counts as success even if
                // it also looks busy or mismatched.
                when {
                    // 服务端说已经停过 = 按成功处理
                    looksAlreadyStopped(msg) ->
                        StopOutcome.Ok(alreadyStopped = true, note = msg.ifBlank { "之前已经停过这场会" })
                    // 「不是这一场」= 服务端正在录别的：按忙处理，可重试
                    looksClientIdMismatch(msg) ->
                        StopOutcome.Failed(SyncFailure.SERVER_BUSY, "$who：服务端没收尾（$msg）—— **还没有开始转写**，缓存留着，等它录完那场再收尾", true, true)
                    // 其它拒绝/忙碌：按忙或拒绝归类
                    else -> {
                        val f = if (looksBusy(msg)) SyncFailure.SERVER_BUSY else SyncFailure.REJECTED
                        StopOutcome.Failed(f, "$who：服务端没收尾（${msg.ifBlank { "它没说为什么" }}）", failureRetryable(f), true)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions are UNREACHABLE and retryable, and the message says the stop request was
        // never sent.
        StopOutcome.Failed(SyncFailure.UNREACHABLE, "收尾那个请求没发出去：${e.message}", true, true)
    }

    override suspend fun reportPauses(req: PauseRequest): PauseOutcome = try {
        // An empty pause list returns Ok(0) without any network call.
        if (req.pauses.isEmpty()) {
            PauseOutcome.Ok(0)
        } else {
            val body = MeetingPausesRequest(
                clientId = req.clientId,
                pauses = req.pauses.map { MeetingPausesRequest.PauseDto(from = it.from, to = it.to) },
            )
            val r = api.meetingPauses(body)
            val resp: CommandResponse? = r.body()
            when {
                // 接口不存在时按 unsupported，其它错归 failed
                !r.isSuccessful && looksEndpointMissing("", r.code()) ->
                    PauseOutcome.Unsupported("这台服务端没有上报暂停区间的接口（HTTP ${r.code()}）：这次没报上去，音频照常传")
                !r.isSuccessful -> {
                    val f = failureOf(r.code())
                    PauseOutcome.Failed(f, "暂停区间没报上去（HTTP ${r.code()}，${failureText(f)}）：不影响音频补传")
                }
                resp == null ->
                    PauseOutcome.Failed(SyncFailure.SERVER_ERROR, "暂停区间的回包是空的：这次没报上去（不影响音频补传）")
                // The count reported is the number of pauses sent, not a figure returned by the
                // server.
                resp.ok ->
                    PauseOutcome.Ok(req.pauses.size)
                // 请求成功但 ok=false 且原因是「没这个接口」→ 也按 unsupported
                looksEndpointMissing(resp.message ?: "") ->
                    PauseOutcome.Unsupported("这台服务端没有上报暂停区间的接口（${(resp.message ?: "").ifBlank { "它没说为什么" }}）：这次没报上去，音频照常传")
                else ->
                    PauseOutcome.Failed(if (looksBusy(resp.message ?: "")) SyncFailure.SERVER_BUSY else SyncFailure.REJECTED, "暂停区间没报上去：${(resp.message ?: "").ifBlank { "服务端没说为什么" }}（不影响音频补传）")
            }
        }
    } catch (e: Exception) {
        // Every pause failure message says audio upload is unaffected, since pause reporting does
        // not gate segment sync.
        PauseOutcome.Failed(SyncFailure.UNREACHABLE, "暂停区间没报上去：${e.message}（不影响音频补传）")
    }

    // ── 工具 ───────────────────────────────────────────────────────────

    private fun jsonOf(raw: String): JsonObject = try {
        // Valid JSON that is not an object, such as an array or a bare string, also yields an
        // empty object.
        JsonParser.parseString(raw).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    } catch (_: Exception) {
        JsonObject()
    }
    private fun str(o: JsonObject, vararg keys: String): String {
        for (k in keys) {
            val el = o.get(k) ?: continue
            // The first key holding a non-blank primitive wins, and numbers come back as text, so
            // clientId: 42 gives "42". A JSON null is not a primitive and is skipped.
            if (el.isJsonPrimitive && el.asString.isNotBlank()) return el.asString
        }
        return ""
    }
    private fun intOf(o: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            val el = o.get(k) ?: continue
            // Only numeric primitives count, so "7" as a string is skipped, and asInt truncates
            // decimals, e.g. 3.9 gives 3.
            if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) return el.asInt
        }
        return 0
    }
    private fun bool(o: JsonObject, key: String): Boolean {
        val el = o.get(key) ?: return false
        // Only a true JSON boolean counts, and the string "true" reads as false.
        if (!(el.isJsonPrimitive && el.asJsonPrimitive.isBoolean)) return false
        return el.asBoolean
    }

    /** 轻探活的失败原因短话：只分鉴权 / ECHO 自身错 / 其它。 */
    private fun shortReason(code: Int): String = when (code) {
        // Codes 401 and 403 are grouped as auth problems, any 5xx as a server fault, and
        // everything else shows the raw code.
        401, 403 -> "令牌不对/没权限"
        in 500..599 -> "ECHO 自己出错了"
        else -> "HTTP $code"
    }

    /** SyncFailure→人话。 */
    private fun failureText(f: SyncFailure): String = when (f) {
        // This when has no else branch, so every SyncFailure kind must be listed here.
        SyncFailure.UNREACHABLE -> "连不上"
        SyncFailure.REJECTED -> "服务端拒绝（重试也不会好，多半是契约/权限没对齐）"
        SyncFailure.SERVER_BUSY -> "服务端正忙"
        SyncFailure.SERVER_ERROR -> "服务端出错"
    }

    /** 回话像「正在录/忙/转写」之类 = 服务端暂时忙。 */
    private fun looksBusy(msg: String): Boolean =
        msg.contains("正在录") ||
            msg.contains("忙") ||
            msg.contains("busy", ignoreCase = true) ||
            msg.contains("转写")

    /** 回话像明确的拒绝（权限/契约/参数不对）。 */
    private fun looksLikeRejection(msg: String): Boolean =
        msg.contains("不允许") ||
            msg.contains("拒绝") ||
            msg.contains("403") ||
            msg.contains("不支持") ||
            msg.contains("未配对") ||
            msg.contains("鉴权") ||
            msg.contains("参数")
}
