/*
 * Sets up the app at startup: ApiClient gets the application context and a lambda that reads the
 * PairStore token whenever it is called.
 */
package com.echo.contact

import android.app.Application

import com.echo.contact.data.ApiClient
import com.echo.contact.data.PairStore

/**
 * App 入口：把应用 Context 交给 ApiClient，并提供从 PairStore 读取 token 的回调。
 */
class EchoContactApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.attachContext(this)
        ApiClient.attachTokenProvider { PairStore.token(this) }
    }
}
