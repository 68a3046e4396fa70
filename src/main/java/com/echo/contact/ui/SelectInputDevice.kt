/*
 * Copies the id of d into inputId, then saves inputId.value with AppPrefs, so the state and the
 * stored id always match.
 */
package com.echo.contact.ui

import android.content.Context
import android.media.AudioDeviceInfo

import androidx.compose.runtime.MutableState

import com.echo.contact.service.AppPrefs

private class SelectInputDevice(
    private val d: AudioDeviceInfo,
    private val context: Context,
    private val inputId: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    inputId.value = d.id
    AppPrefs.saveInputDeviceId(context, inputId.value)
  }
}
