/*
 * Tests the always-listening mode and the listen card's one-shot button on the commands tab.
 * Robolectric records service starts rather than running them. startListening and
 * stopFromTheNotification therefore fetch the app's requested intents through
 * StandInEcho.startedService and deliver them to a hand-built ListenService controller with rising
 * start ids. The pill test first checks the overlay-permission detour, then builds
 * ListeningPillService from its start intent and inspects the TextViews it added to the window
 * manager.
 */
package com.echo.contact

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.app.NotificationManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import com.echo.contact.service.ListenService
import com.echo.contact.service.ListeningPillService
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    @get:Rule(order = 0)
    val echo = StandInEcho()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun alwaysListeningSendsWhatIsSaidSpeaksTheReplyAndStops() {
        val service = startListening()
        speechEngineReady()
        rule.waitToSee("在听：说完停一下我就发出去")
        echo.talking = true
        Thread.sleep(1_000)
        echo.talking = false
        rule.waitFor(15_000) { spoken()?.startsWith("好的，已记下：「听到一段") == true }
        assertTrue("POST api/assistant/voice-command" in echo.server.received)

        rule.openTab("会议")
        rule.tap("去指令页")
        // The commands link on the meetings tab shows the number of sentences sent, here one.
        rule.waitToSee("已送 1 句")
        stopFromTheNotification(service)
        rule.waitToSee("▶  开始说")
    }

    @Test
    fun theBedPillShowsTheListenStripOverOtherAppsUntilListeningStops() {
        val service = startListening()
        rule.tap("床上胶囊")
        // Without overlay permission, the tap asks for the system overlay settings page for this
        // package.
        val asked = shadowOf(echo.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${echo.app.packageName}", asked.action to asked.dataString)

        // Granting overlay permission makes the second tap start the pill service instead.
        ShadowSettings.setCanDrawOverlays(true)
        rule.tap("床上胶囊")
        // Drains recorded service starts until the pill service's start; any earlier starts are
        // discarded.
        val start = generateSequence { shadowOf(echo.app).nextStartedService }.first { it.component?.className == ListeningPillService::class.java.name }
        val pill = Robolectric.buildService(ListeningPillService::class.java, start).create().startCommand(0, 1).get()
        fun pills() = Shadow.extract<ShadowWindowManagerImpl>(pill.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>()
        // Exactly one TextView strip with the listening text must be showing.
        rule.waitFor { pills().singleOrNull()?.text?.toString() == "在听  说一句就行，我送出去" }
        pills().single().performClick()
        // Tapping the strip opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(echo.app).nextStartedActivity.component?.className)

        stopFromTheNotification(service)
        // Once listening stops, the strip is gone and the pill service has stopped itself.
        rule.waitFor { pills().isEmpty() && shadowOf(pill).isStoppedBySelf }
    }

    /** The user taps 一直听着 on the listen card; the host starts the service the app asked for. */
    private fun startListening(): ServiceController<ListenService> {
        rule.waitToSee("主要功能")
        rule.openTab("指令")
        rule.tap("一直听着")
        // Start id 1; later deliveries to the same controller use higher ids.
        return Robolectric.buildService(ListenService::class.java, echo.startedService(ListenService.ACTION_START))
            .create().startCommand(0, 1)
    }

    /** The user taps 结束 on the listening notification; the host delivers that start. */
    private fun stopFromTheNotification(service: ServiceController<ListenService>) {
        val nm = echo.app.getSystemService(NotificationManager::class.java)
        // Fires the notification's 结束 action. The service start it causes is delivered on the next
        // line.
        shadowOf(nm).getNotification(ListenService.NOTIF_ID).actions.first { it.title == "结束" }.actionIntent.send()
        service.withIntent(echo.startedService(ListenService.ACTION_STOP)).startCommand(0, 2)
    }

    @Test
    fun theListenCardsOneShotButtonRecordsAndSendsOnce() {
        rule.waitToSee("主要功能")
        rule.openTab("指令")
        rule.tap("▶  开始说")
        echo.talking = true
        Thread.sleep(1_200)
        echo.talking = false
        rule.waitToSee("取消")
        // Clicks the first of the 发送 nodes.
        rule.onAllNodesWithText("发送")[0].performClick()
        rule.waitToSee("已完成", ms = 20_000)
        // Exactly one voice post: the one-shot button sends once.
        assertEquals(1, echo.server.received.count { it == "POST api/assistant/voice-command" })
        rule.waitToSee("ECHO 听成：听到一段", substring = true)
    }
}
