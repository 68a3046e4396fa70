/*
 * STAND-IN for the phone that hosts the app: Robolectric starts MainActivity, with the stand-in
 * ECHO server of EchoStubServer.kt running beside it, and prints what the screen shows. It does the
 * host's part and nothing else. Run it with the README's start command.
 */
package com.echo.stub

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.echo.contact.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val server = EchoStubServer(0).start()
        println("ECHO stand-in server on ${server.baseUrl} · pairing code ${server.pairCode}")
        println("ticket (QR text): ${server.ticketText()}")
        rule.waitForIdle()
        Thread.sleep(1_000)
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        server.stop()
    }
}
