/*
 * Pairing screen states: idle, submitting, success, or an error carrying the message to show.
 */
package com.echo.contact.ui

/** 配对页 UI 状态（纯数据）。 */
sealed interface PairUiState {
    data object Idle : PairUiState
    data object Submitting : PairUiState
    data object Success : PairUiState
    data class Error(val message: String) : PairUiState
}
