/*
 * Sets outputId to -1 first, then saves it through saveOutputDeviceId, which reads the value back
 * from that state.
 */
package com.echo.contact.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.echo.contact.service.AppPrefs

private class ResetOutputDevice(
    private val context: Context,
    private val outputId: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    outputId.value = -1
    AppPrefs.saveOutputDeviceId(context, outputId.value)
  }
}
