/*
 * Encodes a meeting draft as its manifest JSON and decodes it back. Segments keep their format by
 * SegmentFormat.id; a manifest without clientId or startedAt throws, so the store skips it.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object OfflineMeetingJson {
    fun encode(draft: MeetingDraft): String = JsonObject().apply {
        addProperty("clientId", draft.clientId)
        addProperty("startedAt", draft.startedAt)
        addProperty("source", draft.source)
        addProperty("endedAt", draft.endedAt)
        addProperty("durationSeconds", draft.durationSeconds)
        addProperty("serverMeetingId", draft.serverMeetingId)
        add("pauses", JsonArray().apply {
            draft.pauses.forEach { p ->
                add(JsonObject().apply {
                    addProperty("from", p.from)
                    addProperty("to", p.to)
                    addProperty("by", p.by)
                })
            }
        })
        add("segments", JsonArray().apply {
            draft.segments.forEach { s ->
                add(JsonObject().apply {
                    addProperty("seq", s.seq)
                    addProperty("file", s.file)
                    addProperty("startedAt", s.startedAt)
                    addProperty("offsetSeconds", s.offsetSeconds)
                    addProperty("durationSeconds", s.durationSeconds)
                    addProperty("format", s.format.id)
                    addProperty("uploaded", s.uploaded)
                })
            }
        })
        addProperty("acknowledgedSegments", draft.acknowledgedSegments)
        addProperty("uploaded", draft.uploaded)
        addProperty("endedAtInferred", draft.endedAtInferred)
        addProperty("pauseNote", draft.pauseNote)
    }.toString()

    fun decode(text: String): MeetingDraft {
        val o = JsonParser.parseString(text).asJsonObject
        fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        fun JsonObject.num(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
        fun JsonObject.int(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asInt ?: 0
        fun JsonObject.flag(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        fun JsonObject.list(k: String) = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        return MeetingDraft(
            clientId = o.str("clientId").ifBlank { throw IllegalArgumentException("no clientId") },
            startedAt = o.str("startedAt").ifBlank { throw IllegalArgumentException("no startedAt") },
            source = o.str("source").ifBlank { "phone" },
            endedAt = o.str("endedAt"),
            durationSeconds = o.num("durationSeconds"),
            serverMeetingId = o.int("serverMeetingId"),
            pauses = o.list("pauses").map { DraftPause(it.num("from"), it.num("to"), it.str("by").ifBlank { DraftPause.BY_LOCAL }) },
            segments = o.list("segments").map {
                DraftSegment(
                    seq = it.int("seq"),
                    file = it.str("file"),
                    startedAt = it.str("startedAt"),
                    offsetSeconds = it.num("offsetSeconds"),
                    durationSeconds = it.num("durationSeconds"),
                    format = SegmentFormat.ofId(it.str("format")),
                    uploaded = it.flag("uploaded"),
                )
            },
            acknowledgedSegments = o.int("acknowledgedSegments"),
            uploaded = o.flag("uploaded"),
            endedAtInferred = o.flag("endedAtInferred"),
            pauseNote = o.str("pauseNote"),
        )
    }
}
