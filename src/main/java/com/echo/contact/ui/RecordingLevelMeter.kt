/*
 * Draws a live microphone level as a strip of mirrored bars inside a fixed-height Compose box. A
 * frame-clock loop reads the latest raw level and pause flag, smooths a gated sample at most once
 * per LEVEL_TICK_MS, and steps an envelope and a peak hold. It pushes the result into a history at
 * most once per LEVEL_FRAME_MS and writes level, peak, pause and wave into a remembered holder
 * that the draw block reads. Drawing maps each level to a height through the noise floor and gamma
 * curve in levelToScale, and to a colour and alpha through waveColor and levelAlpha. A new
 * sessionKey clears all of this state.
 */
package com.echo.contact.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.echo.contact.ui.theme.EchoPalette
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

// The live recording level strip: a right-anchored history of level bars mirrored about a
// centreline, with a baseline hairline and a peak line for the newest slot.

const val LEVEL_BARS = 17
private const val BASELINE_HEIGHT_DP = 1.5f
private const val PEAK_LINE_WIDTH_DP = 2.0f
private const val BASELINE_ALPHA_PAUSED = 0.55f

/** Minimum fraction of the reachable half-length kept even at zero level. */
private const val RIBBON_MIN_FRACTION = 0.05f

const val RECORDING_LEVEL_HEIGHT_DP = 100
const val RECORDING_LEVEL_BAND_DP = 148
const val RECORDING_LEVEL_PADDING_DP = 24

const val BREATH_MIN_ALPHA = 0.34f
const val BREATH_MAX_ALPHA = 0.66f
const val BREATH_PERIOD_MS = 2600

const val LEVEL_ATTACK = 0.55f
const val LEVEL_ATTACK_FAST = 0.62f
const val LEVEL_ATTACK_FAST_GAP = 0.3f
const val LEVEL_RELEASE = 0.21f
const val LEVEL_GAMMA = 0.45f
/**
 * Levels at or below this map to scale 0 in levelToScale, while levelAlpha uses the quiet alpha
 * only strictly below it.
 */
const val LEVEL_NOISE_FLOOR = 0.03f
const val LEVEL_SAMPLE_ATTACK = 0.65f
const val LEVEL_SAMPLE_RELEASE = 0.15f
/**
 * Sets the number of fixed bar slots across the width, for example 480 px / 48 = 10 px per slot.
 */
const val LEVEL_HISTORY_FRAMES = 48

const val PEAK_HOLD_MS = 800L
const val PEAK_FALL_PER_SECOND = 0.3f

private const val WAVE_BAR_WIDTH_FRACTION = 0.62f
private const val WAVE_HEIGHT_FRACTION = 0.96f
private const val WAVE_MIN_SCALE = 0.02f

// Frame timing for the render loop.
/** A long gap between frames must not jump the envelope to the raw sample. */
private const val LEVEL_FRAME_MAX_MS = 80f
/**
 * At 40 ms per push the history advances at most 25 entries per second.
 */
const val LEVEL_FRAME_MS = 40
/** Minimum interval between gated mic samples. */
const val LEVEL_TICK_MS = 100f

private const val LEVEL_FRAME_NS = LEVEL_FRAME_MS * 1_000_000L
private const val LEVEL_TICK_NS = LEVEL_TICK_MS.toLong() * 1_000_000L

private const val QUIET_ALPHA = 0.34f
private const val PAUSED_ALPHA = 0.62f

@Composable
fun RecordingLevelMeter(
    rawLevel: Float,
    paused: Boolean,
    sessionKey: String,
    modifier: Modifier = Modifier,
) {
    // The per-frame loop reads the latest level/paused through these rememberUpdatedState
    // holders instead of restarting on every level tick.
    val levelNow = rememberUpdatedState(rawLevel)
    val pausedNow = rememberUpdatedState(paused)

    // Render state lives in stable holders mutated off the frame clock; the draw block only
    // reads plain fields, so no Compose value is ever rebound per frame.
    val frame = remember { MeterFrame() }
    val envelope = remember { LevelEnvelope() }
    val peakHold = remember { PeakHold() }
    val history = remember { LevelHistory() }

    // New recording → fresh state so a stale level or wave does not carry in.
    LaunchedEffect(sessionKey) {
        // Keyed on sessionKey, so this runs on first composition and again on every key change.
        envelope.reset()
        peakHold.reset()
        history.clear()
        frame.level = 0f
        frame.peak = 0f
        frame.wave = EMPTY_WAVE
    }

    // One frame clock drives all movement; the mic level is sampled at most once per LEVEL_TICK_MS.
    // It restarts with the session too, so the smoothed target starts again from silence.
    LaunchedEffect(sessionKey) {
        // Zero means "no previous frame", so the first frame gets dtMs 0 and takes a sample at
        // once; shouldPushHistory also treats a zero last push as never pushed.
        var lastFrameNs = 0L
        var lastTargetNs = 0L
        var lastHistoryNs = 0L
        var gatedTarget = 0f
        var wasPaused = pausedNow.value
        while (true) {
            val frameNs = withFrameNanos { it }
            // Frame timestamps are in nanoseconds, so dividing by 1_000_000 gives milliseconds;
            // for example, a 16_666_667 ns gap gives about 16.7 ms.
            val dtMs = if (lastFrameNs == 0L) 0f else (frameNs - lastFrameNs) / 1_000_000f
            lastFrameNs = frameNs
            val p = pausedNow.value
            // Reset the peak hold only on the transition into pause.
            if (p && !wasPaused) peakHold.reset()
            wasPaused = p
            // While paused the target is silence; otherwise the live level is smoothed at most
            // ten times per second.
            val raw = if (p) 0f else levelNow.value.coerceIn(0f, 1f)
            // With a 100 ms gate, frames arriving every 16 ms refresh gatedTarget only about every
            // sixth or seventh frame, and the envelope eases toward that target in between.
            if (frameNs - lastTargetNs >= LEVEL_TICK_NS) {
                gatedTarget = smoothLevel(gatedTarget, raw)
                lastTargetNs = frameNs
            }
            // The clamp caps a long stall, such as a 250 ms gap, at 80 ms so the envelope takes
            // one bounded step.
            val level = envelope.step(gatedTarget, dtMs.coerceIn(0f, LEVEL_FRAME_MAX_MS))
            frame.level = level
            // The peak hold is given milliseconds, derived from the same frame timestamp.
            frame.peak = peakHold.update(level, frameNs / 1_000_000L)
            frame.paused = p
            // Push into the history at most once per LEVEL_FRAME_MS; nothing is pushed while
            // paused, so the wave freezes until recording resumes.
            if (shouldPushHistory(p, frameNs, lastHistoryNs)) {
                history.push(level)
                lastHistoryNs = frameNs
                // The wave is replaced only when a push happens, so frames in between redraw the
                // previous snapshot.
                frame.wave = history.snapshot()
            }
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(RECORDING_LEVEL_HEIGHT_DP.dp)
            .drawWithCache {
                // The brushes depend only on the palette and the size, so build them once per
                // cache pass instead of on every frame.
                val baselineBrush = Brush.horizontalGradient(
                    colorStops = Array(LEVEL_BARS) { i ->
                        val t = i / (LEVEL_BARS - 1).toFloat()
                        t to EchoPalette.border.copy(alpha = 0.06f + barWeight(i) * 0.16f)
                    },
                    startX = 0f,
                    endX = size.width,
                )
                val pausedBaselineBrush = SolidColor(EchoPalette.yellow)
                onDrawBehind {
                    drawMeterWave(
                        baselineBrush = baselineBrush,
                        pausedBaselineBrush = pausedBaselineBrush,
                        level = frame.level,
                        peak = frame.peak,
                        paused = frame.paused,
                        wave = frame.wave,
                    )
                }
            },
    )
}

/** Shared empty wave buffer so an idle/reset frame does not allocate. */
internal val EMPTY_WAVE = FloatArray(0)

/**
 * Draws the baseline hairline and the level history as bars mirrored about the centreline. The
 * history is ordered oldest → newest, so `wave[0]` is the leftmost bar and the newest bar sits flush
 * at the right edge. Bars too short to see are skipped. When the held peak is above the current
 * level, a peak line is drawn in the rightmost slot. While paused the baseline and bars turn yellow
 * and no peak line is drawn.
 */
private fun DrawScope.drawMeterWave(
    baselineBrush: Brush,
    pausedBaselineBrush: Brush,
    level: Float,
    peak: Float,
    paused: Boolean,
    wave: FloatArray,
) {
    // A zero-sized layout draws nothing.
    if (size.width <= 0f || size.height <= 0f) return
    val cy = size.height / 2f
    // With a height of 200 px, cy is 100 and a full-scale bar reaches 96 px either side of the
    // centreline.
    val halfMax = WAVE_HEIGHT_FRACTION * (size.height / 2f)
    val baselineH = BASELINE_HEIGHT_DP.dp.toPx()
    drawRoundRect(
        brush = if (paused) pausedBaselineBrush else baselineBrush,
        topLeft = Offset(0f, cy - baselineH / 2f),
        size = Size(size.width, baselineH),
        cornerRadius = CornerRadius(baselineH / 2f),
        alpha = if (paused) BASELINE_ALPHA_PAUSED else 1f,
    )

    val n = wave.size
    // With an empty history only the baseline is drawn.
    if (n == 0) return

    val slot = size.width / LEVEL_HISTORY_FRAMES // fixed slot width so bar positions stay stable
    // At a 10 px slot the bar is 6.2 px wide, leaving 1.9 px of gap on each side; the floor of 1
    // px keeps bars visible on narrow widths.
    val barW = (WAVE_BAR_WIDTH_FRACTION * slot).coerceAtLeast(1f)
    val radius = CornerRadius(barW / 2f)

    // One bar per history entry, right-anchored against the current entry count n so the newest
    // bar sits flush at the right edge.
    for (i in 0 until n) {
        val v = wave[i]
        if (levelToScale(v) < WAVE_MIN_SCALE) continue // too short to draw
        val amp = waveBarHalfHeightPx(halfMax, v)
        // With width 480, slot 10 and n = 10, entry i = 0 starts at x = 480 - 100 + 1.9 = 381.9,
        // and the newest entry i = 9 starts at 471.9.
        val x = size.width - (n - i) * slot + (slot - barW) / 2f
        drawRoundRect(
            color = waveBarColor(v, paused), // amplitude gradient accent→purple→red (see waveColor)
            topLeft = Offset(x, cy - amp),
            size = Size(barW, amp * 2f),
            cornerRadius = radius,
            alpha = levelAlpha(v, paused, 0f),
        )
    }

    // Peak line marking the held maximum at the rightmost (current) slot. Skipped when paused or
    // not above the live level.
    if (!paused && peak > level + 0.01f) {
        val x = size.width - slot / 2f
        // A very low peak is still drawn at least the baseline thickness tall.
        val amp = waveBarHalfHeightPx(halfMax, peak).coerceAtLeast(BASELINE_HEIGHT_DP.dp.toPx())
        drawLine(
            color = barColor(peak, 1f),
            start = Offset(x, cy - amp),
            end = Offset(x, cy + amp),
            strokeWidth = PEAK_LINE_WIDTH_DP.dp.toPx(),
            cap = StrokeCap.Round,
            alpha = 0.95f,
        )
    }
}

/** True when a new history entry is due: never while paused, otherwise at most once per LEVEL_FRAME_MS. */
fun shouldPushHistory(paused: Boolean, nowNs: Long, lastPushNs: Long): Boolean {
    if (paused) return false
    // A last push at or below zero counts as no push yet, so the first unpaused frame always
    // pushes.
    if (lastPushNs <= 0L) return true
    // For example, a last push at 1_000_000_000 ns and now = 1_030_000_000 ns is 30 ms apart,
    // which is below 40 ms, so the result is false.
    return nowNs - lastPushNs >= LEVEL_FRAME_NS
}

/** One-pole smoothing toward [target]: fast attack when rising, slow release when falling. */
fun smoothLevel(prev: Float, target: Float): Float {
    val p = prev.coerceIn(0f, 1f)
    val t = target.coerceIn(0f, 1f)
    // Rising from 0.2 toward 1 gives 0.2 + 0.8 * 0.65 = 0.72, and falling from 0.72 toward 0 gives
    // 0.612, so peaks arrive fast and decay slowly.
    val k = if (t >= p) LEVEL_SAMPLE_ATTACK else LEVEL_SAMPLE_RELEASE
    return (p + (t - p) * k).coerceIn(0f, 1f)
}

/** Sine pulse in 0..1 over [periodMs]; a non-positive period is treated as 1 ms. */
fun breathPulse(nowMs: Long, periodMs: Int = BREATH_PERIOD_MS): Float {
    val period = if (periodMs <= 0) 1 else periodMs
    // floorMod keeps the phase in 0..1 even for a negative nowMs.
    val phase = Math.floorMod(nowMs, period.toLong()).toDouble() / period
    // At a 2600 ms period, nowMs 0 gives 0.5, 650 gives 1.0 and 1950 gives 0.0.
    return (sin(2.0 * PI * phase) * 0.5 + 0.5).toFloat().coerceIn(0f, 1f)
}

/** Maps a level to a 0..1 display scale: zero at or below the noise floor, then a gamma curve. */
fun levelToScale(level: Float): Float {
    val l = level.coerceIn(0f, 1f)
    if (l <= LEVEL_NOISE_FLOOR) return 0f
    // Dividing by 0.97, which is one minus the noise floor, maps level 1 to t = 1. Level 0.5 gives
    // t ≈ 0.485, and the 0.45 power lifts it to about 0.72, which boosts quiet input.
    val t = (l - LEVEL_NOISE_FLOOR) / 0.97f
    return t.pow(LEVEL_GAMMA).coerceIn(0f, 1f)
}

fun waveBarHalfHeightPx(halfHeightPx: Float, level: Float): Float {
    if (halfHeightPx <= 0f) return 0f
    // With a half height of 96 px, level 0.5 gives about 69 px, and a non-positive half height
    // always gives 0.
    return (levelToScale(level) * halfHeightPx).coerceIn(0f, halfHeightPx)
}

/** Amplitude colour ramp: accent → purple over the lower half, purple → red over the upper half. */
fun waveColor(level: Float): Color {
    val v = level.coerceIn(0f, 1f)
    return if (v <= 0.5f) {
        // Level 0.25 lands halfway between accent and purple, and level 0.75 halfway between
        // purple and red.
        lerp(EchoPalette.accent, EchoPalette.purple, 2f * v)
    } else {
        lerp(EchoPalette.purple, EchoPalette.red, (v - 0.5f) * 2f)
    }
}

/**
 * Pause overrides the amplitude ramp with a single yellow.
 */
fun waveBarColor(level: Float, paused: Boolean): Color =
    if (paused) EchoPalette.yellow else waveColor(level)

fun levelAlpha(level: Float, paused: Boolean, breath: Float): Float {
    val l = level.coerceIn(0f, 1f)
    return when {
        paused -> PAUSED_ALPHA
        l < LEVEL_NOISE_FLOOR -> QUIET_ALPHA
        else -> (levelToScale(l) * 0.4f + 0.55f).coerceIn(0.2f, 1f)
    }
}

fun levelHalfLengthPx(maxHalf: Float, tipHalf: Float, level: Float): Float {
    val reachable = (maxHalf - tipHalf).coerceAtLeast(0f)
    // The 0.05 minimum plus 0.95 of the scale spans the reachable range exactly. With maxHalf 50
    // and tipHalf 10, level 0 gives 12 and level 1 gives 50.
    return (levelToScale(level) * 0.95f + RIBBON_MIN_FRACTION) * reachable + tipHalf
}

/** Weight that is 1 at the centre bar and falls off linearly toward the edges, never below 0.25. */
fun barWeight(index: Int, bars: Int = LEVEL_BARS): Float {
    if (bars <= 1) return 1f
    val mid = (bars - 1) / 2f
    // For 17 bars, mid is 8, so index 0 gives d = 1 and weight 0.25, and index 4 gives d = 0.5 and
    // weight 0.625.
    val d = abs(index - mid) / mid
    // An index outside 0 until bars gives d > 1 and is clamped to 0.25.
    return (1f - 0.75f * d).coerceIn(0.25f, 1f)
}

fun barColor(level: Float, weight: Float): Color {
    // Weighting scales the level before banding, so level 0.5 is purple at weight 1 but accent at
    // weight 0.25.
    val v = (level * weight).coerceIn(0f, 1f)
    return when {
        v > 0.66f -> EchoPalette.red
        v > 0.33f -> EchoPalette.purple
        else -> EchoPalette.accent
    }
}
