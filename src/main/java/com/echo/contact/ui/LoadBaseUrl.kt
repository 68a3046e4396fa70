package com.echo.contact.ui

import com.echo.contact.data.PairStore

/** 加载服务端地址。 */
internal fun loadBaseUrl(model: MainViewModel): String =
    PairStore.baseUrl(model.getApplication()).orEmpty()
