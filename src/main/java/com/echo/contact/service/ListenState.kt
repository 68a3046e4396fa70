/*
 * Holds the process-wide state of the listen pipeline and turns it into screen text. Phase, detail
 * and the segment count live in StateFlows that observers collect, and `running` mirrors the phase
 * for cheap synchronous checks. Writers call `set` for phase changes within a session, `reset` to
 * begin a new session and `countSegment` once per segment. `textsOf` and `stripOf` are pure
 * functions that never read the flows, so callers pass in the snapshot they want rendered.
 */
package com.echo.contact.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single-source state of the listen pipeline, together with the on-screen
 * words derived from it ([textsOf] for the big card, [stripOf] for the strip).
 */
object ListenState {

    /**
     * OFF and FAILED are the only phases that make `running` false, so every other phase counts as
     * running.
     */
    enum class Phase { OFF, STARTING, LISTENING, THINKING, SPEAKING, PAUSED, FAILED }

    /** Cheap synchronous mirror: true unless the phase is OFF or FAILED. */
    @Volatile
    var running: Boolean = false
        private set

    private val _phase = MutableStateFlow(Phase.OFF)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _detail = MutableStateFlow("")
    val detail: StateFlow<String> = _detail.asStateFlow()

    // Number of segments counted in the current session; zeroed by [reset].
    private val _segments = MutableStateFlow(0)
    val segments: StateFlow<Int> = _segments.asStateFlow()

    /**
     * Leaves the segment count alone, so the count carries across phase changes within a session;
     * because `detail` defaults to empty, a call without one clears any earlier detail.
     */
    fun set(phase: Phase, detail: String = "") {
        _phase.value = phase
        _detail.value = detail
        // `running` is written last, after both flows.
        running = phase != Phase.OFF && phase != Phase.FAILED
    }

    /** Adds one to the per-session segment count. */
    fun countSegment() {
        // Each assignment emits the new total to collectors of `segments`; for example, 2 becomes
        // 3.
        _segments.value = _segments.value + 1
    }

    /** Fresh-session set: enter [phase], zero the per-session segment count. */
    fun reset(phase: Phase = Phase.OFF, detail: String = "") {
        _phase.value = phase
        _detail.value = detail
        // Zeroing the count here is the only thing that sets `reset` apart from `set`.
        _segments.value = 0
        running = phase != Phase.OFF && phase != Phase.FAILED
    }

    /** The on-screen words for a {phase, detail, segments} snapshot.
     *  A non-blank [detail] always replaces the body.
     *  @return (headline, body) */
    fun textsOf(phase: Phase, detail: String, segments: Int): Pair<String, String> {
        // Exhaustive over Phase, so adding a phase will not compile until it has a headline here.
        val headline = when (phase) {
            Phase.OFF -> "后台听写已关闭"
            Phase.STARTING -> "ECHO 正在开麦…"
            Phase.LISTENING -> "在听：说完停一下我就发出去"
            Phase.THINKING -> "正在交给 ECHO…"
            Phase.SPEAKING -> "正在念回复"
            Phase.PAUSED -> "已暂停（按耳机键或通知里的「继续」）"
            Phase.FAILED -> "后台听写出错了"
        }
        // The first matching branch wins: LISTENING with a blank detail and 3 segments gets the
        // count sentence, while LISTENING with 0 segments, and SPEAKING, fall through to an empty
        // body.
        val body = when {
            detail.isNotBlank() -> detail
            phase == Phase.LISTENING && segments > 0 -> "本次已经听出去 $segments 句"
            phase == Phase.THINKING -> "在等它回话，稍等"
            phase == Phase.STARTING -> "第一次开麦可能要一两秒"
            phase == Phase.PAUSED -> "麦克风没在采；再按一下耳机键就继续"
            phase == Phase.OFF -> "点开开关就开始听"
            else -> ""
        }
        return headline to body
    }

    /**
     * The short {label, text} pair for the status strip. OFF → null: the strip
     * hides. A non-blank [detail] always replaces the text.
     */
    fun stripOf(phase: Phase, detail: String, segments: Int): Strip? {
        if (phase == Phase.OFF) return null
        val label = when (phase) {
            // This branch only completes the exhaustive when, because the check above already
            // returns null for OFF.
            Phase.OFF -> return null
            Phase.STARTING -> "正在开麦"
            Phase.LISTENING -> "在听"
            Phase.THINKING -> "正在等 ECHO"
            Phase.SPEAKING -> "正在念"
            Phase.PAUSED -> "已暂停"
            Phase.FAILED -> "已停下"
        }
        // Unlike the card body, LISTENING with zero segments gets its own prompt and FAILED gets
        // fallback text, while SPEAKING still ends up empty.
        val text = when {
            detail.isNotBlank() -> detail
            phase == Phase.LISTENING && segments > 0 -> "本次已经听出去 $segments 句"
            phase == Phase.LISTENING -> "说一句就行，我送出去"
            phase == Phase.STARTING -> "第一次开麦可能要一两秒"
            phase == Phase.THINKING -> "在等它回话"
            phase == Phase.PAUSED -> "麦克风没在采音"
            phase == Phase.FAILED -> "出错了"
            else -> ""
        }
        return Strip(label, text)
    }

    /** One-line copy for the minimal status strip (see [stripOf]). */
    data class Strip(val label: String, val text: String)
}
