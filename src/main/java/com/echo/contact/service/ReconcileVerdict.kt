package com.echo.contact.service

/** 对账判定 */
sealed interface ReconcileVerdict {
    /** 段数一致 */
    data class Match(val segments: Int) : ReconcileVerdict
    /** 段数不一致：本地发出段数与服务器段数 */
    data class Mismatch(val sent: Int, val server: Int, val note: String) : ReconcileVerdict
}
