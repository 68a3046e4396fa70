package com.echo.contact.ui

import java.io.File

/** 缓存字节。 */
internal fun cacheBytes(model: MainViewModel, bytes: ByteArray, mime: String): File =
    model.echoPlayer.cache(bytes, mime)
