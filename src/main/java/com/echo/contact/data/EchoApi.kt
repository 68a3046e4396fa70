/*
 * Declares the Retrofit interface for every Echo Contact server call: pairing, health and status,
 * speech transcription and voice commands, the event feed, command results, phone meeting
 * recording and playback, and the daily review. Every method is a suspend function returning a
 * Retrofit Response, so callers check isSuccessful and code() themselves instead of catching HTTP
 * errors, while network failures still throw. Typed responses are mapped into the dto classes.
 * Methods returning ResponseBody or JsonObject leave parsing or streaming to the caller.
 */
package com.echo.contact.data

import com.echo.contact.data.dto.CommandItem
import com.echo.contact.data.dto.CommandListResponse
import com.echo.contact.data.dto.CommandRequest
import com.echo.contact.data.dto.CommandResponse
import com.echo.contact.data.dto.CommandSessionResponse
import com.echo.contact.data.dto.DailyReviewStartResponse
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSubmitRequest
import com.echo.contact.data.dto.DailyReviewSubmitResponse
import com.echo.contact.data.dto.DailyReviewSummary
import com.echo.contact.data.dto.DailyReviewTurnResponse
import com.echo.contact.data.dto.EventFeed
import com.echo.contact.data.dto.MeetingDetail
import com.echo.contact.data.dto.MeetingListResponse
import com.echo.contact.data.dto.MeetingPausesRequest
import com.echo.contact.data.dto.MeetingSegmentResponse
import com.echo.contact.data.dto.MeetingStartPhoneResponse
import com.echo.contact.data.dto.MeetingStatus
import com.echo.contact.data.dto.PairClaimRequest
import com.echo.contact.data.dto.PairClaimResponse
import com.echo.contact.data.dto.ReviewHistoryDetail
import com.echo.contact.data.dto.ReviewHistoryList
import com.echo.contact.data.dto.StatusResponse
import com.echo.contact.data.dto.SttTranscribeResponse
import com.echo.contact.data.dto.TranscribeProgress
import com.echo.contact.data.dto.TtsRequest
import com.echo.contact.data.dto.VoiceCommandResponse
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * All Echo Contact HTTP endpoints. Epoch-change detection uses long-poll
 * GET /api/events/feed.
 */
interface EchoApi {

    /**
     * Sends a typed PairClaimRequest and maps the reply into PairClaimResponse, unlike pairClaimV2
     * below, which posts to a separate path.
     */
    @POST("api/pair/phone/claim")
    suspend fun pairClaim(@Body body: PairClaimRequest): Response<PairClaimResponse>

    /**
     * Both the body and the reply are raw Gson JsonObject, so no dto shape is enforced: callers
     * build the request and read reply fields by name.
     */
    @POST("api/pair/phone/claim/v2")
    suspend fun pairClaimV2(@Body body: JsonObject): Response<JsonObject>

    // ----- connectivity -----------------------------------------------------
    @GET("health")
    suspend fun health(): Response<ResponseBody>

    /**
     * Unlike health, which hands back the raw body, this maps the reply into StatusResponse.
     */
    @GET("api/status")
    suspend fun status(): Response<StatusResponse>

    // ----- speech -----------------------------------------------------------
    @Multipart
    @POST("api/stt/transcribe")
    suspend fun transcribe(@Part file: MultipartBody.Part): Response<SttTranscribeResponse>

    /**
     * The body is a caller-built RequestBody, so the caller picks its media type; context and
     * requestId are optional query parameters that Retrofit leaves out of the URL when they are
     * null.
     */
    @POST("api/assistant/voice-command")
    suspend fun voiceCommand(
        @Body body: RequestBody,
        @Query("context") context: String? = null,
        @Query("requestId") requestId: String? = null,
    ): Response<VoiceCommandResponse>

    /**
     * The reply is a JSON object whose keys become the map keys, with each value mapped to a
     * TranscribeProgress.
     */
    @GET("api/transcribe/status")
    suspend fun transcribeStatus(): Response<Map<String, TranscribeProgress>>

    // ----- command ----------------------------------------------------------
    @POST("api/assistant/command")
    suspend fun sendCommand(
        @Body body: CommandRequest,
        @Query("context") context: String? = null,
        @Query("requestId") requestId: String? = null,
    ): Response<CommandResponse>

    /**
     * since is required on every call; with the defaults the request carries wait=0.0 and
     * limit=50, so a caller that wants to long-poll must pass its own wait.
     */
    @GET("api/events/feed")
    suspend fun events(
        @Query("since") since: Long,
        @Query("wait") wait: Double = 0.0,
        @Query("limit") limit: Int = 50,
    ): Response<EventFeed>

    @GET("api/meeting/status")
    suspend fun meetingStatus(): Response<MeetingStatus>

    /** 同上，但原样拿 JSON。 */
    @GET("api/meeting/status")
    suspend fun meetingStatusJson(): Response<ResponseBody>

    // ----- 会话视图 ---------------------------------------------------------
    @GET("api/commands/{cmdId}/session")
    suspend fun commandSession(@Path("cmdId") cmdId: Int): Response<CommandSessionResponse>

    /** 取一条命令的结果。 */
    @GET("api/commands/{cmdId}")
    suspend fun commandResult(@Path("cmdId") cmdId: Int): Response<CommandItem>

    /**
     * Each map entry becomes one query parameter, so the filters can differ per call; an empty map
     * sends the bare path.
     */
    @GET("api/commands")
    suspend fun listCommands(@QueryMap params: Map<String, String>): Response<CommandListResponse>

    // ----- phone meeting segments ------------------------------------------
    @POST("api/meeting/segment")
    suspend fun meetingSegment(@Body body: RequestBody): Response<CommandResponse>

    /** 带客户端编号上传一段录音。 */
    @POST("api/meeting/segment")
    suspend fun meetingSegmentWithId(
        @Query("clientId") clientId: String,
        @Query("seq") seq: Int,
        @Query("startedAt") startedAt: String? = "",
        @Query("source") source: String = "phone",
        @Body body: RequestBody,
    ): Response<MeetingSegmentResponse>

    /**
     * clientId and startedAt have no defaults and must always be supplied, while source defaults
     * to phone.
     */
    @POST("api/meeting/start")
    suspend fun meetingStartPhoneWithId(
        @Query("source") source: String = "phone",
        @Query("clientId") clientId: String,
        @Query("startedAt") startedAt: String,
        @Query("endedAt") endedAt: String = "",
    ): Response<MeetingStartPhoneResponse>

    /** 上报会议的暂停段。 */
    @POST("api/meeting/pauses")
    suspend fun meetingPauses(@Body body: MeetingPausesRequest): Response<CommandResponse>

    @POST("api/meeting/pause")
    suspend fun meetingPause(): Response<CommandResponse>

    @POST("api/meeting/resume")
    suspend fun meetingResume(): Response<CommandResponse>

    /**
     * With the default null, clientId is omitted from the URL entirely.
     */
    @POST("api/meeting/stop")
    suspend fun meetingStop(@Query("clientId") clientId: String? = null): Response<CommandResponse>

    @GET("api/meetings")
    suspend fun meetings(@Query("limit") limit: Int = 20): Response<MeetingListResponse>

    @GET("api/meetings/{mid}")
    suspend fun meetingDetail(@Path("mid") mid: Int): Response<MeetingDetail>

    /**
     * kind is required and sent as a query parameter; the file body comes back raw and unparsed.
     */
    @GET("api/meetings/{mid}/file")
    suspend fun meetingFile(@Path("mid") mid: Int, @Query("kind") kind: String): Response<ResponseBody>

    /**
     * 一段会议录音。@Streaming：body 不进堆，直接流到文件，
     * 由 [com.echo.contact.data.MeetingAudioFetcher] 写进本地缓存。
     */
    @GET("api/meetings/{mid}/audio")
    @Streaming
    suspend fun meetingAudio(
        @Path("mid") mid: Int,
        @Query("seg") seg: Int,
    ): Response<ResponseBody>

    @GET("api/daily-review")
    suspend fun dailyReview(): Response<DailyReviewState>

    @POST("api/daily-review/start")
    suspend fun dailyReviewStart(): Response<DailyReviewStartResponse>

    /**
     * Takes a raw RequestBody like voiceCommand, so the caller sets its content type.
     */
    @POST("api/daily-review/turn")
    suspend fun dailyReviewTurn(@Body body: RequestBody): Response<DailyReviewTurnResponse>

    @POST("api/daily-review/submit")
    suspend fun dailyReviewSubmit(@Body body: DailyReviewSubmitRequest): Response<DailyReviewSubmitResponse>

    @GET("api/daily-review/summary")
    suspend fun dailyReviewSummary(): Response<DailyReviewSummary>

    /**
     * Returns the raw response body, which the caller must read and close itself.
     */
    @POST("api/tts")
    suspend fun tts(@Body body: TtsRequest): Response<ResponseBody>

    /**
     * The reply has no dto and is mapped into a loose String-to-Any map.
     */
    @POST("api/daily-review/stop")
    suspend fun dailyReviewStop(): Response<Map<String, Any?>>

    /** 复盘历史列表 + 某天详情。 */
    @GET("api/daily-review/history")
    suspend fun dailyReviewHistory(@Query("limit") limit: Int = 60): Response<ReviewHistoryList>

    /**
     * date is substituted into the path as given, and Retrofit URL-encodes it.
     */
    @GET("api/daily-review/history/{date}")
    suspend fun dailyReviewDay(@Path("date") date: String): Response<ReviewHistoryDetail>
}
