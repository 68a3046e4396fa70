package com.echo.contact.ui

/**
 * 发送前门：只表达"这次能不能送出"。
 */
sealed interface SendGate {
    /** 通过 —— 可以送出。 */
    data object Go : SendGate

    /**
     * 阻断 —— 不送出。
     * @param reason 给用户看的原因
     * @param keepRound 是否保留这一轮
     */
    data class Blocked(val reason: String, val keepRound: Boolean) : SendGate
}
