/*
 * Settles an accepted segment under persistLock in a fixed order: reload the draft, adopt the
 * server meeting id, mark it acknowledged, save, mirror it to the active draft, then
 * notify. Holding the lock keeps this sequence atomic with respect to the shipper's progress read
 * of the same shared reference.
 */
package com.echo.contact.service

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * Lock-held settle after a segment was accepted. [draft] is an [Ref.ObjectRef]
 * so this function can reassign the shared draft reference.
 */
internal suspend fun settleAcceptedSegment(
    ok: SegmentShipOutcome.Ok,
    ack: Int,
    persistLock: Mutex,
    store: MeetingDraftStore,
    cid: String,
    draft: Ref.ObjectRef<MeetingDraft>,
    onSegmentOk: ((Int, Int) -> Unit)?,
    serverCount: Ref.ObjectRef<Int?>,
) {
    persistLock.withLock {
        // 盘上有副本时以盘上为准
        store.load(cid)?.let { draft.element = it }
        // Ids of zero or below are ignored, so a reply without an id never overwrites one already
        // stored.
        if (ok.serverMeetingId > 0 && ok.serverMeetingId != draft.element.serverMeetingId) {
            draft.element = draft.element.copy(serverMeetingId = ok.serverMeetingId)
        }
        draft.element = store.markAcknowledged(draft.element, ack)
        store.save(draft.element)
        // 写盘后同步到活动草稿（同一 clientId 时）
        if (ActiveDraft.current?.clientId == draft.element.clientId) ActiveDraft.set(draft.element)
        // 服务器计数只在更大时更新
        ok.serverCount?.let { n -> if (n > (serverCount.element ?: -1)) serverCount.element = n }
        onSegmentOk?.invoke(ok.seq, ack)
    }
}
