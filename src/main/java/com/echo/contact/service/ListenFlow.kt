/*
 * Runs one voice round against the backend in two steps. submit uploads the recorded WAV and turns
 * the HTTP result into an Outcome. The caller then passes the commandId from Heard to awaitReply,
 * which polls the command list until that command is done or failed, or the deadline passes.
 * errorDetail is shared as the fallback source of server messages. The sleep lambda is injected,
 * so the wait between polls can be replaced without changing the loop.
 */
package com.echo.contact.service

import com.echo.contact.data.EchoApi
import com.echo.contact.data.dto.ApiErrorResponse
import com.echo.contact.data.dto.CommandItem
import com.echo.contact.data.dto.CommandListResponse
import com.echo.contact.data.dto.VoiceCommandResponse
import com.google.gson.Gson
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * 一口气"提交 → 等 ECHO 回话"的单轮编排。
 *
 * 只管两段网络：
 *  - submit(wav)：POST /voice/command，提交录好的整段音频。
 *  - awaitReply(id)：轮询该条指令直到 done/failed。
 *
 * 总等待有上限，防止一直卡在"等回话"。
 *
 * 两段 API 失败统一折成 [Outcome]（不抛），调用方只渲染，不写 try/catch。
 */
class ListenFlow(
    private val api: EchoApi,
    private val pollMs: Long = DEFAULT_POLL_MS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {

    companion object {
        /**
         * With the defaults, about 90000 / 1500 = 60 polls fit into one wait, not counting the
         * time each request takes.
         */
        const val DEFAULT_POLL_MS = 1500L
        const val DEFAULT_TIMEOUT_MS = 90_000L   // 总等待上限
        private const val WAV_MEDIA_TYPE = "audio/wav"
    }

    /** submit / awaitReply 的结果。 */
    sealed interface Outcome {
        /** 后端转写出的文字及该条指令的编号。 */
        data class Heard(val text: String, val commandId: Int?) : Outcome

        /** 脑排队（409/503）的忙提示。 */
        data class Busy(val message: String) : Outcome

        /** 有回话可播。 */
        data class Reply(val text: String) : Outcome

        /** 该条指令做完了，但没产出可说的话。 */
        data class Silent(val why: String) : Outcome

        /** 任何失败（网络 / 鉴权 / 转写失败 / 总等待超时）。 */
        data class Failed(val message: String) : Outcome
    }

    /**
     * 从错误响应体里抠出 detail。
     *
     * 读取 body 和解析 detail 的任何异常都退化成空串，而非抛出。
     */
    private fun errorDetail(resp: Response<*>): String = try {
        // A missing error body becomes "", and the blank check returns before Gson is ever called.
        val raw = resp.errorBody()?.string().orEmpty()
        if (raw.isBlank()) "" else {
            // A body that parses but has no detail also yields "".
            Gson().fromJson(raw, ApiErrorResponse::class.java)?.detail.orEmpty()
        }
    } catch (_: Throwable) { "" }

    suspend fun submit(wav: ByteArray): Outcome {
        // Only exceptions from building the body or making the call end up here, and they return
        // Failed at once. Non-2xx statuses come back as a Response and are handled below.
        val resp = try {
            val body: RequestBody = wav.toRequestBody(WAV_MEDIA_TYPE.toMediaType())
            api.voiceCommand(body)
        } catch (e: Exception) {
            return Outcome.Failed("连不上 ECHO：${e.message ?: e.javaClass.simpleName}")
        }

        val code = resp.code()
        val payload = resp.body()
        // A non-blank message in a success payload wins; otherwise the error body's detail is
        // used, which may be "".
        val detail = payload?.message?.takeIf { it.isNotBlank() } ?: errorDetail(resp)

        // 409 and 503 are matched before any success check, so they always give Busy.
        return when (code) {
            409, 503 -> Outcome.Busy(detail.ifBlank { "我这边正忙着上一件事，等它完了再说一次。" })
            else -> when {
                // A 2xx response with ok == false matches none of the later codes, so with an
                // empty detail it ends as "HTTP 200".
                resp.isSuccessful && payload != null && payload.ok ->
                    Outcome.Heard(payload.text.orEmpty(), payload.commandId)
                code == 401 || code == 403 ->
                    Outcome.Failed(detail.ifBlank { "令牌不对了，去面板重新配对一次" })
                // 422 always uses its fixed text and ignores any server detail.
                code == 422 ->
                    Outcome.Failed("没听清这一段（后端没识别出文字）")
                code == 502 ->
                    Outcome.Failed(detail.ifBlank { "后端转写失败了" })
                else ->
                    Outcome.Failed(detail.ifBlank { "HTTP $code" })
            }
        }
    }

    suspend fun awaitReply(commandId: Int?): Outcome {
        if (commandId == null) return Outcome.Failed("后端没给这条指令的编号，等不到结果")
        // The deadline is wall-clock time, so request time and sleeps both count against
        // timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // 单次网络抖动不立刻判失败——吞掉本次，下轮接着等；真失败由 deadline 兜。
            val item = try {
                // Only the items returned for limit 5 are searched. If the command is not among
                // them, item is null and polling continues until the deadline.
                api.listCommands(mapOf("limit" to "5")).body()?.items?.find { it.id == commandId }
            } catch (_: Exception) {
                null
            }
            if (item != null) {
                // Any other status leaves the when without returning and falls through to the
                // sleep.
                when (item.status) {
                    // done 时由 SpeakPlan 决定播什么；没什么可说的就是 Silent，不算失败。
                    "done" -> {
                        val spoken = SpeakPlan.decide(item)
                        return if (spoken != null) Outcome.Reply(spoken)
                        else Outcome.Silent(SpeakPlan.silentReason(item))
                    }
                    "failed" -> {
                        val err = item.error
                        return Outcome.Failed(if (!err.isNullOrBlank()) "ECHO 那边失败了：$err" else "ECHO 那边失败了（没给原因）")
                    }
                }
            }
            // The loop condition is checked only after the sleep, so the loop can run up to one
            // pollMs past the deadline.
            sleep(pollMs)
        }
        // Integer division truncates; for example, a timeoutMs of 2500 would show as 2 seconds.
        return Outcome.Failed("ECHO 没在 ${timeoutMs / 1000} 秒内回话（那句可能还在跑）")
    }
}
