package com.echo.contact.ui

import com.echo.contact.data.BackendTts
import java.io.File

/** 缓存后端返回的音频。 */
internal fun cacheBackendAudio(model: MainViewModel, audio: BackendTts.Audio): File =
    model.echoPlayer.cache(audio.bytes, audio.mime)
