/*
 * Maps an optional meeting name to Open with the matched id, or to Fallback; decide returns Any,
 * so callers must branch on these two types.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.MeetingItem

/**
 * 把一个会议名跟会议列表对起来,决定是直接开那场还是退回列表。
 * 会议被删的时候自然没对上,别硬开一个空壳。
 */
object MeetingOpenPlan {
    data class Open(val id: Int, val name: String)
    data class Fallback(val message: String?)   // 没拿到会议名,或者跟会议列表没对上

    /** 名字对上了就返回它的 id,对不上返回 null。 */
    fun matchId(meetings: List<MeetingItem>, name: String): Int? =
        meetings.firstOrNull { it.name == name }?.id

    fun decide(extra: String?, meetings: List<MeetingItem>): Any {
        // The name is trimmed first, so "  Sync " matches a meeting named "Sync".
        val name = extra?.trim()
        if (name.isNullOrEmpty()) return Fallback(message = null)   // 没拿到会议名,静默退回
        return matchId(meetings, name)?.let { Open(id = it, name = name) }
            ?: Fallback(message = "没找到那场会议（$name）；可能已经被删掉了，下面是现有会议")
    }
}
