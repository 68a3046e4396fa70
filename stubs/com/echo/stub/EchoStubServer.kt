/*
 * STAND-IN for the ECHO server that runs on the user's computer (it commands an assistant agent
 * there and can't be had here). It serves, in memory, the endpoints that the app calls: pairing by
 * code and by ticket, the /api/e2e envelope (the server half of data/E2E.kt), status and health,
 * commands (sent -> running -> done) with their sessions, the event feed, phone meetings and their
 * segments, the meetings list with files and audio, the daily review and speech. Recognition, the
 * agent and synthesis are the stand-ins of StandIns.kt.
 *
 * Start: see README ("Stand-in ECHO server"); tests start it in-process with EchoStubServer(0).
 */
package com.echo.stub

import com.echo.contact.data.E2E
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class EchoStubServer(port: Int = 8970, host: String = "127.0.0.1") {
    class Req(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        val json: JsonObject get() = JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    }

    class Reply(
        val status: Int,
        val contentType: String,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    private val gson = Gson()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(host, port), 0)
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "echo-stub-timer").apply { isDaemon = true } }
    private val startedMs = System.currentTimeMillis()
    private val lock = Object()

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** One-time pairing code; a new one is made when it is used. */
    @Volatile var pairCode: String = newCode()
        private set
    private val serverKeys = E2E.newKeyPair()
    private val serverPublic = E2E.publicToStorage(serverKeys.public)
    @Volatile private var ticketId = UUID.randomUUID().toString()

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, String>() // deviceId -> public key

    /** Every request the app made, as "METHOD path" (inner requests of /api/e2e included). */
    val received = CopyOnWriteArrayList<String>()
    /** Plain (non-envelope) requests, as "METHOD path". */
    val onTheWire = CopyOnWriteArrayList<String>()

    /** Time a command spends as sent, then as running, before it is done. */
    @Volatile var commandStepMs = 400L

    private fun newCode() = "%06d".format(random.nextInt(1_000_000))

    fun ticketText(): String = JsonObject().apply {
        addProperty("relay", baseUrl)
        addProperty("echoPublicKey", serverPublic)
        addProperty("ticket", ticketId)
    }.toString()

    fun start(): EchoStubServer {
        http.createContext("/") { ex -> serve(ex) }
        http.executor = Executors.newCachedThreadPool { Thread(it, "echo-stub").apply { isDaemon = true } }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        timer.shutdownNow()
    }

    // ---------------------------------------------------------------- transport

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.trimStart('/')
            val req = Req(
                ex.requestMethod, path, parseQuery(ex.requestURI.rawQuery),
                ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
                ex.requestBody.readBytes(),
            )
            onTheWire += "${req.method} $path"
            if (path == "api/e2e") e2e(req) else handle(req)
        } catch (e: Exception) {
            error(500, "${e.javaClass.simpleName}: ${e.message}")
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) } else ex.close()
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun json(value: Any?, status: Int = 200): Reply =
        Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

    private fun error(status: Int, detail: String) = json(mapOf("detail" to detail), status)

    private fun text(body: String) = Reply(200, "text/plain; charset=utf-8", body.toByteArray(Charsets.UTF_8))

    /** The other half of the envelope in data/E2E.kt: open, run the inner request, seal the reply. */
    private fun e2e(req: Req): Reply {
        val env = req.json
        val kid = env.get("kid")?.asString.orEmpty()
        val devicePublic = devices[kid] ?: return error(401, "这台设备没有扫码配对过")
        val key = E2E.sessionKey(serverKeys.private, devicePublic, kid)
        val inner = try {
            E2E.openEnvelope(key, env)
        } catch (e: Exception) {
            return error(400, "信封打不开")
        }
        val headers = inner.getAsJsonObject("headers")?.entrySet()?.associate { it.key.lowercase() to it.value.asString }.orEmpty()
        val innerReq = Req(
            inner.get("method").asString, inner.get("path").asString.trimStart('/'),
            parseQuery(inner.get("query")?.asString), headers,
            Base64.getDecoder().decode(inner.get("body")?.asString.orEmpty()),
        )
        val reply = handle(innerReq)
        val sealed = E2E.sealEnvelope(key, JsonObject().apply {
            addProperty("status", reply.status)
            addProperty("contentType", reply.contentType)
            addProperty("body", Base64.getEncoder().encodeToString(reply.body))
        }, kid)
        return Reply(200, "application/json", sealed.toString().toByteArray(), reply.headers)
    }

    // ---------------------------------------------------------------- routing

    fun handle(req: Req): Reply {
        received += "${req.method} ${req.path}"
        val p = req.path
        when {
            p == "health" -> return json(mapOf("ok" to true))
            p == "api/pair/phone/claim" && req.method == "POST" -> return claim(req)
            p == "api/pair/phone/claim/v2" && req.method == "POST" -> return claimV2(req)
        }
        val token = req.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        if (token !in tokens) return error(401, "未配对或令牌无效，请重新配对")
        val seg = p.split('/')
        return synchronized(lock) {
            when {
                p == "dsh" || p == "dsh/" -> Reply(200, "text/html; charset=utf-8",
                    "<html><body><h1>DSH</h1><p>ECHO 替身的面板页</p></body></html>".toByteArray())
                p == "api/status" -> status()
                p == "api/tts" -> {
                    val t = req.json.get("text")?.asString.orEmpty()
                    Reply(200, "audio/wav", SpeechSynthesisStandIn.synthesize(t), mapOf("X-Echo-Tts-Engine" to "stand-in"))
                }
                p == "api/stt/transcribe" -> json(mapOf("text" to SpeechRecognitionStandIn.recognize(wavInMultipart(req.body)),
                    "engine" to "stand-in", "model" to "level"))
                p == "api/assistant/command" -> {
                    val t = req.json.get("text")?.asString.orEmpty().trim()
                    if (t.isEmpty()) error(422, "指令是空的")
                    else json(mapOf("ok" to true, "message" to "已收到", "commandId" to newCommand(t, "mobile").id, "source" to "mobile"))
                }
                p == "api/assistant/voice-command" -> {
                    val heard = SpeechRecognitionStandIn.recognize(req.body)
                    if (heard.isBlank()) error(422, "没有听清，请再说一次")
                    else json(mapOf("ok" to true, "text" to heard, "message" to "已收到", "commandId" to newCommand(heard, "voice").id, "source" to "voice"))
                }
                p == "api/commands" -> listCommands(req.query)
                seg.size == 3 && seg[1] == "commands" -> commands[seg[2].toIntOrNull()]?.let { json(it.item()) } ?: error(404, "没有这条指令")
                seg.size == 4 && seg[1] == "commands" && seg[3] == "session" -> session(seg[2].toIntOrNull())
                p == "api/events/feed" -> events(req.query)
                p == "api/transcribe/status" -> json(meetings.values.filter { it.transcribing }.associate {
                    val done = ((System.currentTimeMillis() - it.transcribeFromMs) / TRANSCRIBE_MS.toDouble()).coerceIn(0.0, 1.0)
                    it.id.toString() to mapOf("phase" to "transcribe", "seg_index" to ceil(done * it.segments.size).toInt(),
                        "seg_total" to it.segments.size, "percent" to (done * 100).toInt(), "detail" to "替身在转写", "updated_at" to now())
                })
                p.startsWith("api/meeting/") -> meetingCall(seg[2], req)
                p == "api/meetings" -> json(mapOf("items" to meetings.values.sortedByDescending { it.id }
                    .take(req.query["limit"]?.toIntOrNull() ?: 20).map { it.item() }))
                seg.size >= 3 && seg[1] == "meetings" -> meetingRead(seg, req)
                p.startsWith("api/daily-review") -> review(seg.drop(2), req)
                else -> error(404, "Not Found")
            }
        }
    }

    // ---------------------------------------------------------------- pairing

    private fun issueToken(): String = UUID.randomUUID().toString().also { tokens += it }

    private fun claim(req: Req): Reply {
        val body = req.json
        if (body.get("code")?.asString?.trim() != pairCode) return error(403, "配对码不对或已用过")
        pairCode = newCode()
        return json(mapOf("ok" to true, "token" to issueToken(), "keyId" to "k-${tokens.size}",
            "name" to (body.get("name")?.asString ?: "mobile")))
    }

    private fun claimV2(req: Req): Reply {
        val body = req.json
        val id = body.get("ticket")?.asString.orEmpty()
        if (id != ticketId) return error(403, "票据不对或已用过")
        val devicePublic = body.get("devicePublicKey")?.asString.orEmpty()
        val key = E2E.sessionKey(serverKeys.private, devicePublic, id)
        val hello = try {
            E2E.openEnvelope(key, body.getAsJsonObject("envelope"))
        } catch (e: Exception) {
            return error(400, "配对请求打不开")
        }
        ticketId = UUID.randomUUID().toString()
        val deviceId = E2E.deviceId(devicePublic)
        devices[deviceId] = devicePublic
        val answer = JsonObject().apply {
            addProperty("token", issueToken())
            addProperty("echoPublicKey", serverPublic)
            addProperty("deviceId", deviceId)
            addProperty("name", hello.get("name")?.asString ?: "mobile")
        }
        return Reply(200, "application/json", E2E.sealEnvelope(key, answer, id).toString().toByteArray())
    }

    // ---------------------------------------------------------------- status and events

    private fun now(): String = LocalDateTime.now().format(STAMP)

    private fun status(): Reply {
        val m = activeMeeting()
        return json(mapOf(
            "components" to listOf(
                mapOf("name" to "server", "status" to "ok", "detail" to "ECHO 替身", "updated_at" to now()),
                mapOf("name" to "agent", "status" to "ok", "detail" to "替身智能体", "updated_at" to now()),
                mapOf("name" to "stt", "status" to "ok", "detail" to "替身识别", "updated_at" to now()),
            ),
            "dsh" to mapOf("online" to true, "skipped" to false),
            "agent" to mapOf("name" to "stand-in", "displayName" to "ECHO 替身", "shortName" to "替身",
                "vendor" to "stub", "status" to "idle", "detail" to "", "online" to true),
            "stt" to mapOf("loaded" to listOf(mapOf("key" to "stand-in", "engine" to "stand-in", "model" to "level")),
                "device" to "cpu", "cuda" to false),
            "meeting" to meetingState(m),
            "busy" to false,
            "uptime" to ((System.currentTimeMillis() - startedMs) / 1000).toInt(),
            "version" to "stand-in",
            "dshWebUrl" to "$baseUrl/dsh/",
            "dshWebReason" to "",
        ))
    }

    private class Event(val id: Long, val ts: String, val type: String, val payload: Map<String, Any?>)
    private val events = mutableListOf<Event>()

    private fun emit(type: String, payload: Map<String, Any?>) {
        events += Event(events.size + 1L, now(), type, payload)
        lock.notifyAll()
    }

    private fun events(q: Map<String, String>): Reply {
        val since = q["since"]?.toLongOrNull() ?: -1L
        val limit = q["limit"]?.toIntOrNull() ?: 50
        val waitMs = ((q["wait"]?.toDoubleOrNull() ?: 0.0) * 1000).toLong().coerceIn(0, 30_000)
        val until = System.currentTimeMillis() + waitMs
        if (since >= 0) {
            while (events.none { it.id > since } && System.currentTimeMillis() < until) {
                lock.wait((until - System.currentTimeMillis()).coerceAtLeast(1))
            }
        }
        val items = if (since < 0) emptyList() else events.filter { it.id > since }.take(limit)
        val cursor = items.lastOrNull()?.id ?: events.lastOrNull()?.id ?: 0L
        return json(mapOf("items" to items, "cursor" to cursor, "serverTime" to now()))
    }

    // ---------------------------------------------------------------- commands

    private inner class Command(val id: Int, val text: String, val source: String) {
        val ts = now()
        val arrivedMs = System.currentTimeMillis()
        var durationMs: Long? = null
        var status = "sent"
        var reply = ""
        fun item() = mapOf("id" to id, "ts" to ts, "source" to source, "text" to text, "status" to status,
            "session_id" to "s-$id", "reply" to reply, "brief" to reply.take(40), "origin" to "mobile",
            "speakText" to reply, "backend" to "stand-in", "duration_ms" to durationMs)
    }
    private val commands = linkedMapOf<Int, Command>()

    private fun newCommand(text: String, source: String): Command {
        val c = Command(commands.size + 1, text, source)
        commands[c.id] = c
        timer.schedule({ synchronized(lock) { c.status = "running" } }, commandStepMs, TimeUnit.MILLISECONDS)
        timer.schedule({
            synchronized(lock) {
                c.reply = AgentStandIn.reply(text)
                c.status = "done"
                c.durationMs = System.currentTimeMillis() - c.arrivedMs
                emit("command.done", mapOf("commandId" to c.id, "text" to text, "reply" to c.reply))
            }
        }, 2 * commandStepMs, TimeUnit.MILLISECONDS)
        return c
    }

    private fun listCommands(q: Map<String, String>): Reply {
        val needle = q["q"].orEmpty()
        val all = commands.values.reversed().filter { needle.isBlank() || it.text.contains(needle) || it.reply.contains(needle) }
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: 30
        return json(mapOf("total" to all.size, "items" to all.drop(offset).take(limit).map { it.item() }))
    }

    private fun session(id: Int?): Reply {
        val c = commands[id] ?: return error(404, "没有这条指令")
        val messages = listOfNotNull(
            mapOf("role" to "user", "seq" to 1, "text" to c.text),
            c.reply.takeIf { it.isNotEmpty() }?.let { mapOf("role" to "assistant", "seq" to 2, "text" to it) },
        )
        return json(mapOf("ok" to true, "session_id" to "s-${c.id}", "title" to c.text.take(20), "cwd" to "/home/echo",
            "exists" to true, "running" to (c.status == "running"), "messages" to messages))
    }

    // ---------------------------------------------------------------- meetings

    private inner class Meeting(val id: Int, val name: String, val source: String, val clientId: String, val startedAt: String) {
        var endedAt = ""
        var paused = false
        var transcribing = false
        var transcribeFromMs = 0L
        val segments = sortedMapOf<Int, Pair<String, ByteArray>>()
        val pauses = mutableListOf<Pair<Double, Double>>()
        val active get() = endedAt.isEmpty()
        val lines: List<Map<String, Any>> get() {
            var end = 0.0
            return segments.entries.mapIndexed { i, (seq, audio) ->
                val start = end.also { end += secondsOf(audio.second) }
                mapOf("id" to i + 1, "seg_index" to seq, "start" to start, "end" to end,
                    "speaker_label" to "S1", "text" to (SpeechRecognitionStandIn.recognize(audio.second)
                        .ifBlank { "（第 $seq 段，${audio.first}，${audio.second.size / 1024} KB）" }), "kind" to "speech")
            }
        }
        fun item() = mapOf("id" to id, "name" to name, "title" to name, "started_at" to startedAt, "ended_at" to endedAt,
            "duration_seconds" to segments.values.sumOf { secondsOf(it.second) }, "status" to if (active) "recording" else "done",
            "segments" to segments.size, "has_summary" to !active, "speakerNames" to listOf("S1"),
            "transcribing" to transcribing, "error" to "")
        fun detail() = item() + mapOf("folder" to "meetings/$name", "speakers" to listOf(
            mapOf("id" to 1, "label" to "S1", "name" to "发言人 1", "color" to "#4FC3F7")),
            "lines" to lines, "segment_count" to segments.size, "hasTranscript" to !active,
            "hasSummary" to !active, "hasSegments" to segments.isNotEmpty())
        fun file(kind: String): String = when (kind) {
            "summary" -> "会议「$name」共 ${segments.size} 段，${pauses.size} 次暂停。"
            "topics" -> "1. $name"
            else -> lines.joinToString("\n") { "[${it["speaker_label"]}] ${it["text"]}" }
        }
    }
    private val meetings = linkedMapOf<Int, Meeting>()

    private fun activeMeeting(): Meeting? = meetings.values.lastOrNull { it.active }

    private fun meetingState(m: Meeting?): Map<String, Any?> = mapOf(
        "active" to (m != null), "meetingId" to m?.id, "folder" to m?.let { "meetings/${it.name}" },
        "startedAt" to m?.startedAt, "level" to 0.0, "error" to "", "paused" to (m?.paused ?: false),
        "segments" to (m?.segments?.size ?: 0), "source" to m?.source, "clientId" to m?.clientId?.ifEmpty { null })

    /** The computer starts recording a meeting of its own (what the app sees as "the computer records"). */
    fun startComputerMeeting(name: String = "电脑上的会"): Int = synchronized(lock) {
        Meeting(meetings.size + 1, name, "computer", "", now()).also { meetings[it.id] = it }.id
    }

    private fun ok(message: String, vararg extra: Pair<String, Any?>) = json(mapOf("ok" to true, "message" to message) + extra)
    private fun notOk(message: String) = json(mapOf("ok" to false, "message" to message))

    private fun meetingCall(action: String, req: Req): Reply {
        val cid = req.query["clientId"].orEmpty()
        val mine = meetings.values.lastOrNull { cid.isNotEmpty() && it.clientId == cid }
        return when (action) {
            "status" -> json(meetingState(activeMeeting()))
            "start" -> when {
                mine != null -> ok("这场会已经开始过", "meetingId" to mine.id, "duplicate" to true)
                activeMeeting()?.source == "computer" -> notOk("电脑正在录别的会")
                else -> {
                    val m = Meeting(meetings.size + 1, "手机会议 ${req.query["startedAt"].orEmpty()}", "phone", cid,
                        req.query["startedAt"].orEmpty())
                    meetings[m.id] = m
                    ok("开始了", "meetingId" to m.id, "duplicate" to false)
                }
            }
            "segment" -> {
                val m = mine ?: return notOk("没有 clientId=$cid 的会议，先调用 start")
                val seq = req.query["seq"]?.toIntOrNull() ?: return error(422, "缺 seq")
                val duplicate = m.segments.containsKey(seq)
                m.segments[seq] = (req.headers["content-type"] ?: "audio/wav") to req.body
                ok("收到第 $seq 段", "meetingId" to m.id, "segmentCount" to m.segments.size, "duplicate" to duplicate)
            }
            "pauses" -> {
                val body = req.json
                val m = meetings.values.lastOrNull { it.clientId == body.get("clientId")?.asString }
                    ?: return notOk("没有这场会议")
                m.pauses.clear()
                body.getAsJsonArray("pauses").forEach { p -> m.pauses += p.asJsonObject.get("from").asDouble to p.asJsonObject.get("to").asDouble }
                ok("记下 ${m.pauses.size} 次暂停")
            }
            "pause", "resume" -> {
                val m = activeMeeting() ?: return notOk("没有进行中的会议")
                m.paused = action == "pause"
                ok(if (m.paused) "已暂停" else "已继续")
            }
            "stop" -> {
                val m = (if (cid.isEmpty()) activeMeeting() else mine?.takeIf { it.active })
                    ?: return notOk("没有进行中的会议")
                m.endedAt = now()
                m.transcribing = true
                m.transcribeFromMs = System.currentTimeMillis()
                timer.schedule({ synchronized(lock) { m.transcribing = false } }, TRANSCRIBE_MS, TimeUnit.MILLISECONDS)
                emit("meeting.done", mapOf("meetingId" to m.id, "name" to m.name, "segments" to m.segments.size))
                ok("会议已结束", "meetingId" to m.id)
            }
            else -> error(404, "Not Found")
        }
    }

    private fun meetingRead(seg: List<String>, req: Req): Reply {
        val m = meetings[seg[2].toIntOrNull()] ?: return error(404, "没有这场会议")
        return when (seg.getOrNull(3)) {
            null -> json(m.detail())
            "file" -> text(m.file(req.query["kind"].orEmpty()))
            "audio" -> {
                val n = req.query["seg"]?.toIntOrNull() ?: 0
                when {
                    n < 1 || n > (m.segments.lastKey() ?: 0) -> error(416, "段号超出范围")
                    m.segments[n] == null -> error(404, "没有第 $n 段")
                    else -> m.segments.getValue(n).let { Reply(200, it.first, it.second) }
                }
            }
            else -> error(404, "Not Found")
        }
    }

    /** Seconds of audio in a segment: WAV from its header and data size, FLAC from its STREAMINFO. */
    private fun secondsOf(audio: ByteArray): Double {
        fun u(i: Int) = audio[i].toLong() and 0xFF
        fun le(i: Int) = u(i) or (u(i + 1) shl 8) or (u(i + 2) shl 16) or (u(i + 3) shl 24)
        val magic = String(audio, 0, minOf(4, audio.size), Charsets.ISO_8859_1)
        if (magic == "fLaC" && audio.size >= 26) {
            val rate = (u(18) shl 12) or (u(19) shl 4) or (u(20) shr 4)
            val total = ((u(21) and 0xF) shl 32) or (u(22) shl 24) or (u(23) shl 16) or (u(24) shl 8) or u(25)
            return if (rate == 0L) 0.0 else total.toDouble() / rate
        }
        if (magic != "RIFF") return 0.0
        var i = 12
        var byteRate = 0L
        while (i + 8 <= audio.size) {
            val id = String(audio, i, 4, Charsets.ISO_8859_1)
            val size = le(i + 4)
            if (id == "fmt " && i + 20 <= audio.size) byteRate = le(i + 16)
            if (id == "data") return if (byteRate == 0L) 0.0 else minOf(size, audio.size - i - 8L).toDouble() / byteRate
            i += 8 + size.toInt() + (size.toInt() and 1)
        }
        return 0.0
    }

    private fun wavInMultipart(body: ByteArray): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("RIFF").takeIf { it >= 0 } ?: return ByteArray(0)
        val end = text.lastIndexOf("\r\n--").takeIf { it > start } ?: body.size
        return body.copyOfRange(start, end)
    }

    // ---------------------------------------------------------------- daily review

    private class ReviewTurn(val id: Int, submitted: LocalDateTime, val text: String, val sessionId: String) {
        val date = submitted.toLocalDate().toString()
        val at: String = submitted.format(STAMP)
        private val answerFromNs = System.nanoTime()
        val reply = AgentStandIn.reply(text)
        val seconds = (System.nanoTime() - answerFromNs) / 1e9
        fun json() = mapOf("id" to id, "at" to at, "text" to text, "reply" to reply, "brief" to reply.take(40),
            "status" to "done", "error" to "", "seconds" to seconds, "sessionId" to sessionId, "registered" to true)
    }
    private val reviewTurns = mutableListOf<ReviewTurn>()
    private var reviewSession = ""
    private var reviewSessions = 0

    private fun today() = LocalDate.now().toString()

    private fun reviewTurn(text: String): ReviewTurn {
        if (reviewSession.isEmpty()) reviewSession = "rev-${++reviewSessions}"
        return ReviewTurn(reviewTurns.size + 1, LocalDateTime.now(), text, reviewSession).also { reviewTurns += it }
    }

    init {
        Meeting(1, "周会", "computer", "", "2026-12-17T10:00:00").apply {
            endedAt = "2026-12-17T10:30:00"
            segments[1] = "audio/wav" to SpeechSynthesisStandIn.tone(1.0)
            segments[2] = "audio/wav" to SpeechSynthesisStandIn.tone(1.5, 330.0)
            meetings[id] = this
        }
        reviewTurns += ReviewTurn(1, LocalDateTime.now().minusDays(1), "昨天的复盘", "rev-0")
    }

    private fun review(rest: List<String>, req: Req): Reply = when (rest.firstOrNull()) {
        null -> json(mapOf("enabled" to true, "ready" to true, "reason" to "", "agent" to "ECHO 替身", "workspace" to "review",
            "vault" to "", "kind" to "daily", "sessionId" to reviewSession, "running" to reviewSession.isNotEmpty()))
        "start" -> {
            reviewSession = "rev-${++reviewSessions}"
            json(mapOf("ok" to true, "sessionId" to reviewSession, "workspace" to "review", "access" to "", "accessOk" to true))
        }
        "turn" -> {
            val heard = SpeechRecognitionStandIn.recognize(req.body)
            if (heard.isBlank()) json(mapOf("ok" to false, "text" to "", "error" to "没有听清"))
            else reviewTurn(heard).let {
                json(mapOf("ok" to true, "text" to heard, "reply" to it.reply, "spoken" to it.reply,
                    "session_id" to it.sessionId, "workspace" to "review", "seconds" to it.seconds, "registered" to true))
            }
        }
        "submit" -> {
            val t = req.json.get("text")?.asString.orEmpty().trim()
            if (t.isEmpty()) json(mapOf("ok" to false, "error" to "内容是空的"))
            else reviewTurn(t).let {
                json(mapOf("ok" to true, "reply" to it.reply, "spoken" to it.reply, "session_id" to it.sessionId,
                    "workspace" to "review", "seconds" to it.seconds))
            }
        }
        "summary" -> {
            val todays = reviewTurns.filter { it.date == today() }
            val last = reviewTurns.lastOrNull()
            json(mapOf("today" to today(), "todayTurns" to todays.size, "todayFailed" to 0, "lastAt" to last?.at,
                "lastBrief" to last?.reply?.take(40), "lastStatus" to last?.let { "done" }, "lastText" to last?.text))
        }
        "stop" -> {
            val was = reviewSession.isNotEmpty()
            reviewSession = ""
            json(mapOf("stopped" to was))
        }
        "history" -> rest.getOrNull(1)?.let { date ->
            val turns = reviewTurns.filter { it.date == date }
            json(mapOf("ok" to true, "date" to date, "turns" to turns.map { it.json() }, "count" to turns.size,
                "vault" to "", "vaultNoteExists" to false, "error" to ""))
        } ?: run {
            val days = reviewTurns.groupBy { it.date }.toSortedMap(reverseOrder())
            json(mapOf("items" to days.entries.take(req.query["limit"]?.toIntOrNull() ?: 60).map { (d, t) ->
                mapOf("date" to d, "turns" to t.size, "failed" to 0, "lastAt" to t.last().at,
                    "brief" to t.last().reply.take(40), "sessionId" to t.last().sessionId)
            }, "total" to days.size, "today" to today()))
        }
        else -> error(404, "Not Found")
    }
}

/** The server's time stamps, as the app reads them. */
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/** How long the stand-in takes to transcribe a finished meeting. */
private const val TRANSCRIBE_MS = 2_000L

fun main() {
    val port = (System.getProperty("echo.port") ?: System.getenv("ECHO_PORT"))?.toIntOrNull() ?: 8970
    val server = EchoStubServer(port).start()
    println("ECHO stand-in server on ${server.baseUrl}")
    println("pairing code: ${server.pairCode}")
    println("ticket (QR text): ${server.ticketText()}")
    Thread.currentThread().join()
}
