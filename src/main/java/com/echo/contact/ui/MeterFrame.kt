/*
 * Per-frame meter values kept as Compose state, so composables that read a field recompose when it
 * is assigned.
 */
package com.echo.contact.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 电平表每帧数据,各项都是可观察的 Compose 状态。
 */
internal class MeterFrame {
    var level by mutableFloatStateOf(0f)
    var peak by mutableFloatStateOf(0f)
    var paused by mutableStateOf(false)
    var wave by mutableStateOf(EMPTY_WAVE)
}
