/*
 * Wraps a single MediaPlayer that plays one local audio file at a time and reports progress to the
 * UI through onState. play tears down any previous player, records the segment and then prepares
 * asynchronously. Its listeners move the state to PLAYING, DONE or ERROR. Every teardown goes
 * through stopPlayer, which also emits IDLE. Platform calls are wrapped in try/catch so that a
 * released or unprepared player does not crash the caller.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/**
 * 会议分段音频播放器。把一段会议音频放成声音。
 *
 * 职责：持有一个 [MediaPlayer]、通过 [State] 通知 UI 切换文案/按钮、
 * 同时只让一段音频出声（换段时自动停掉上一段）。
 */
class MeetingAudioPlayer(context: Context) {

    /** 播放状态。UI 据此切文案和按钮。 */
    enum class State { IDLE, LOADING, PLAYING, PAUSED, DONE, ERROR }

    /** 给 UI 的状态通知。 */
    var onState: ((State, message: String) -> Unit)? = null

    /**
     * Only the application context is kept, so an Activity passed in is not held by the player.
     */
    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null

    /** 当前播着/暂停着的段号（从 1 起）；0 表示没在放。 */
    var currentSeg: Int = 0
        private set

    /** 当前是否在真的出声。查询抛异常时当成"没在放"，不崩。 */
    val isPlaying: Boolean get() = try { player?.isPlaying == true } catch (_: Throwable) { false }

    /** 放这一段音频。开新就把老的停了（只放一段）。 */
    fun play(file: File, seg: Int = 0) {
        // stopPlayer resets currentSeg to 0 and emits IDLE, so the segment must be assigned after
        // this call.
        stopPlayer()
        currentSeg = seg
        onState?.invoke(State.LOADING, "")
        val mp = MediaPlayer()
        // The player is stored before setDataSource so that the catch below can still release this
        // instance through stopPlayer.
        player = mp
        try {
            mp.setDataSource(appContext, Uri.fromFile(file))
            mp.setOnPreparedListener {
                // 播放器可能已被释放，start() 会抛 IllegalStateException；接住不崩。
                try { it.start() } catch (_: Throwable) { /* 已经 release 掉了，没动静就没动静，别崩 */ }
                onState?.invoke(State.PLAYING, "")
            }
            mp.setOnCompletionListener {
                onState?.invoke(State.DONE, "")
                // The UI sees DONE followed immediately by IDLE, and currentSeg survives so that
                // the next segment can be computed from it.
                stopPlayer(keepSeg = true)
            }
            mp.setOnErrorListener { _, what, extra ->
                onState?.invoke(State.ERROR, "播放器出错（$what/$extra）")
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                stopPlayer(keepSeg = true); true
            }
            // 异步准备，不阻塞调用线程。
            mp.prepareAsync()
        } catch (e: Exception) {
            onState?.invoke(State.ERROR, "打不开这段音频：${e.message ?: e.javaClass.simpleName}")
            stopPlayer(keepSeg = true)
        }
    }

    /** 暂停。没放着直接不动。 */
    fun pause() {
        val mp = player ?: return
        val playing = try { mp.isPlaying } catch (_: Throwable) { false }
        if (playing) {
            try { mp.pause() } catch (_: Throwable) { /* 已经被释放了，pause 不动也不崩 */ }
            onState?.invoke(State.PAUSED, "")
        }
    }

    /** 续播。没有播放器就不动。 */
    fun resume() {
        val mp = player ?: return
        try { mp.start() } catch (_: Throwable) {}
        onState?.invoke(State.PLAYING, "")
    }

    /** 完全停掉。
     *  @param keepSeg 要不要留着 currentSeg（完成/出错时用：这是「刚放完了哪段」的事实，
     *  该继续让「下一段」起效；主动停掉才清零）。 */
    fun stop(keepSeg: Boolean = false) { stopPlayer(keepSeg) }

    private fun stopPlayer(keepSeg: Boolean = false) {
        val mp = player
        // The field is cleared before stop and release, so later calls see no player even if the
        // teardown below throws.
        player = null
        try { mp?.stop() } catch (_: Throwable) { /* 没 prepare 就要 stop 也不崩 */ }
        try { mp?.release() } catch (_: Throwable) { /* 重复 release 不崩 */ }
        // stop() with its default argument, release() and play() all come through here with
        // keepSeg false.
        if (!keepSeg) currentSeg = 0
        onState?.invoke(State.IDLE, "")
    }

    /** 释放播放器。 */
    fun release() { stopPlayer() }
}
