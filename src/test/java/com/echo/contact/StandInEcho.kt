package com.echo.contact

import android.Manifest
import android.app.Application
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.echo.contact.data.ApiClient
import com.echo.contact.data.PairStore
import com.echo.contact.data.dto.PairClaimRequest
import com.echo.contact.service.MeetingMicService
import com.echo.stub.EchoStubServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.TimeUnit

/**
 * The stand-in ECHO server for one test, paired with a code before the activity starts (order it
 * before the compose rule), the microphone granted, and a microphone source that tests turn on.
 */
class StandInEcho(private val paired: Boolean = true) : ExternalResource() {
    lateinit var server: EchoStubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** While true the microphone hears a tone; otherwise silence. */
    @Volatile var talking = false

    override fun before() {
        server = EchoStubServer(0).start()
        server.commandStepMs = 150
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        var phase = 0.0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(size / 16L)
                for (i in 0 until size) {
                    audioData[offset + i] = if (talking) (8000 * sin(phase)).toInt().toShort() else 0
                    phase += 0.17
                }
                return size
            }

            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                val shorts = ShortArray(size / 2)
                readInShortArray(shorts, 0, shorts.size, isBlocking)
                ByteBuffer.wrap(audioData, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts)
                return size
            }
        })
        // Robolectric makes a new Application for each test, while lifecycle keeps the first in a
        // static factory that would hand it to every later view model.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Likewise an upload round cut off by the end of an earlier test still holds the sync slot.
        MeetingMicService.syncGate.leave()
        if (paired) runBlocking {
            val token = ApiClient.create(server.baseUrl).pairClaim(PairClaimRequest(server.pairCode, "test")).body()!!.token!!
            PairStore.save(app, server.baseUrl, token, "test")
        }
    }

    fun api() = ApiClient.create(server.baseUrl)

    /** The next service start the app asked for with [action], as the host sees it. */
    fun startedService(action: String): Intent {
        repeat(100) {
            passTime()
            generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == action }?.let { return it }
        }
        error("the app started no service with $action")
    }

    override fun after() {
        ShadowAudioRecord.clearSource()
        server.stop()
    }
}

fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** The host's part of the phone's speech engine: it reports itself ready. */
fun speechEngineReady() {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
}

/** What the phone's speech engine said last. */
fun spoken(): String? = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }

/** Lets the app's timers run: the main looper's clock moves on by [ms]. */
fun passTime(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/**
 * Time passes for the screens as for the rest of the app: the compose clock (which also times
 * the screens' periodic loops) moves with the looper's instead of jumping ahead whenever the test
 * waits.
 */
fun ComposeTestRule.passTime(ms: Long = 100) {
    mainClock.autoAdvance = false
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    mainClock.advanceTimeBy(ms)
}

/** Waits until [done] holds, letting the app's timers run meanwhile. */
fun ComposeTestRule.waitFor(ms: Long = 10_000, done: () -> Boolean) = waitUntil(ms) { passTime(); done() }

/**
 * Drags the screen's list on (back with [down] false) until [text] stands wholly inside it. Each
 * drag holds still before letting go, so the list does not fling on.
 */
fun ComposeTestRule.scrollTo(text: String, down: Boolean = true) {
    val list = onAllNodes(hasScrollToNodeAction())[0]
    waitFor {
        val box = list.fetchSemanticsNode().boundsInRoot
        val seen = onAllNodes(hasText(text)).fetchSemanticsNodes().firstOrNull()?.boundsInRoot
        (seen != null && seen.top >= box.top && seen.bottom <= box.bottom) || false.also {
            list.performTouchInput {
                down(center)
                moveBy(Offset(0f, if (down) -height / 3f else height / 3f))
                advanceEventTime(500)
                up()
            }
        }
    }
}

/** Waits for [text] to show, then taps it. */
fun ComposeTestRule.tap(text: String) {
    waitToSee(text)
    onNodeWithText(text).performClick()
}

/** Taps a tab of the bottom bar. */
fun ComposeTestRule.openTab(name: String) {
    onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
}

fun ComposeTestRule.waitToSee(text: String, substring: Boolean = false, ms: Long = 10_000) {
    try {
        waitFor(ms) { shows(text, substring) }
    } catch (e: Throwable) {
        println(onRoot(useUnmergedTree = false).printToString(Int.MAX_VALUE))
        throw e
    }
}
