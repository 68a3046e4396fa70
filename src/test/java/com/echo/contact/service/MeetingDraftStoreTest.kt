/*
 * Checks that MeetingDraftStore in a temp folder saves and reloads a draft unchanged, lists it as
 * pending until it is acknowledged and uploaded, and copes with an unreadable manifest.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetingDraftStoreTest {
    private val store = MeetingDraftStore(Files.createTempDirectory("drafts").toFile())

    @Test
    fun manifestKeepsSegmentsAndPendingFollowsConfirmation() {
        val seg = DraftSegment(1, "seg-0001.flac", "2026-12-18T09:00:00", 0.0, 15.0, SegmentFormat.FLAC)
        val draft = MeetingDraft("phone-1", "2026-12-18T09:00:00", endedAt = "2026-12-18T09:01:00",
            pauses = listOf(DraftPause(3.0, 5.0)), segments = listOf(seg, seg.copy(seq = 2, file = "seg-0002.flac")))
        assertTrue(store.save(draft))
        assertEquals(draft, store.load("phone-1"))
        assertEquals(listOf("phone-1"), store.pending().map { it.clientId })

        // Acknowledging segment 1, marking the draft uploaded and saving must drop it from
        // pending.
        assertTrue(store.save(store.markUploaded(store.markAcknowledged(draft, 1))))
        assertTrue(store.pending().isEmpty())

        // a manifest that can't be read is skipped, and a fresh draft gets its id
        store.manifestFile("phone-2").apply { parentFile!!.mkdirs(); writeText("{") }
        // phone-2's manifest holds only "{", yet list still succeeds and returns phone-1 alone.
        assertEquals(listOf("phone-1"), store.list().map { it.clientId })
        val load = store.loadOrCreate("phone-2", "2026-12-18T10:00:00")
        assertEquals("phone-2", (load as DraftLoad.Ok).draft.clientId)
    }
}
