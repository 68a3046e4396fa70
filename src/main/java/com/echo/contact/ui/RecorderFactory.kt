/*
 * Builds a new Recorder on every call and never reuses one.
 */
package com.echo.contact.ui

import com.echo.contact.audio.Recorder

/** 创建一个新的录音器。 */
internal object RecorderFactory : () -> Recorder {

    override fun invoke(): Recorder = Recorder()
}
