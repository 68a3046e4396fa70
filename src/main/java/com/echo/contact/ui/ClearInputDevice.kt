/*
 * Sets inputId to -1 and saves that value with AppPrefs, so the in-memory choice and the stored
 * one stay equal.
 */
package com.echo.contact.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.echo.contact.service.AppPrefs

private class ClearInputDevice(
    private val context: Context,
    private val inputId: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    inputId.value = -1
    AppPrefs.saveInputDeviceId(context, inputId.value)
  }
}
