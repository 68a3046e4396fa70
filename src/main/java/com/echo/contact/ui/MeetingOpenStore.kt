/*
 * Holds at most one pending request: put overwrites it, and consume returns it once and then
 * leaves null.
 */
package com.echo.contact.ui

/**
 * 待打开会议的暂存站:写入方把会议名放到这里,读取方再一次性取走。
 */
object MeetingOpenStore {
    var pending: MeetingOpenRequest? = null
        private set
    private var seq: Long = 0L

    fun put(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        // seq counts puts, for example 1, 2, 3, until clear resets it to 0.
        pending = MeetingOpenRequest(name = trimmed, seq = ++seq)
    }

    fun consume(): MeetingOpenRequest? = pending.also { pending = null }
    fun clear() { pending = null; seq = 0L }   // 清空待打开请求并复位序号
}
