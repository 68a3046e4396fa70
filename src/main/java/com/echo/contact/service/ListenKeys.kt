/*
 * Maps a media key to a pause, resume or stop action while listening is running. The four toggle
 * keys flip between pause and resume based on the current pause state.
 */
package com.echo.contact.service

import android.view.KeyEvent

/**
 * 聆听中媒体键 → 动作的纯判定。此处只判定，不执行动作。
 *
 * HEADSETHOOK/PLAY/PAUSE/PLAY_PAUSE ⇄ 进/出暂停；STOP → 直接结束。
 */
object ListenKeys {

    enum class Action { PAUSE, RESUME, STOP }

    /**
     * @param running 聆听服务存活；否则返回 null。
     * @param userPaused 当前已在暂停——决定切换键是"进入暂停"还是"继续"。
     */
    fun actionFor(keyCode: Int, running: Boolean, userPaused: Boolean): Action? {
        if (!running) return null
        // Keys not listed here return null, the same result as when the service is not running.
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_STOP -> Action.STOP
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (userPaused) Action.RESUME else Action.PAUSE
            else -> null
        }
    }
}
