/*
 * Copies the address line built from the current baseUrl value to the clipboard. It stores whether
 * the copy succeeded in copiedDelegate, so the UI can react to that result.
 */
package com.echo.contact.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 复制地址按钮：把地址行复制到剪贴板，并记下是否复制成功。 */
internal class CopyAddressAction(
    private val context: Context,
    private val baseUrlDelegate: State<String>,
    private val copiedDelegate: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() {
        val ok = copyToClipboard(context, addressLine(baseUrlDelegate.value))
        copiedDelegate.value = ok
    }
}
