/*
 * Keeps the navHold result as Compose state so readers recompose, and hands each transition's
 * actions to the caller to run.
 */
package com.echo.contact.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 导航钮联动状态机。逻辑由纯函数 [navHold] 推进；本类仅承载 Compose 状态并把
 * [NavHoldAction] 返回给调用方执行。
 */
class NavHoldMachine {
    var state: NavHoldState by mutableStateOf(NavHoldState())
        private set

    /** 接收一个按键事件，推进状态，并返回本次须执行的副作用。 */
    fun dispatch(key: NavHoldKey): List<NavHoldAction> {
        state = navHold(state, key)
        // Ignored keys return an empty list here.
        return state.actions
    }

    /** 清为 IDLE。 */
    fun abandon() {
        state = NavHoldState()
    }
}
