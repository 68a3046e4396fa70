/*
 * Tests the meetings tab. One test opens a server meeting with its speakers, minutes and
 * per-segment audio. The others record on the phone through MeetingMicService, which the tests
 * build by hand and feed the start intents the UI requested, with rising start ids. These cover
 * pause and resume, and a start that finds microphone permission withdrawn. They also cover an
 * upload held back while the computer records another meeting and then sent with sync, and a
 * server that has gone. The last test checks that a meeting finished on the server becomes a
 * notification whose tap carries its title.
 */
package com.echo.contact

import android.Manifest
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.echo.contact.service.MeetingMicService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    @get:Rule(order = 0)
    val echo = StandInEcho()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ComposeTestRule.passTime turns compose autoAdvance off; this turns it back on after each
     * test.
     */
    @After
    fun clockBack() {
        rule.mainClock.autoAdvance = true
    }

    /**
     * Counts exact log entries, so tests can require one, two, or at least one call.
     */
    private fun received(call: String) = echo.server.received.count { it == call }

    /** Starts a phone recording from the Meetings tab and talks into it for [talkMs]. */
    private fun recordOnThePhone(talkMs: Long): ServiceController<MeetingMicService> {
        rule.waitToSee("主要功能")
        rule.openTab("会议")
        rule.tap("🎙 用手机录音")
        val mic = Robolectric.buildService(MeetingMicService::class.java, echo.startedService(MeetingMicService.ACTION_START))
            .create().startCommand(0, 1)
        rule.waitToSee("录音中")
        echo.talking = true
        // Leaves talking on, so the caller's later steps keep recording the tone.
        Thread.sleep(talkMs)
        return mic
    }

    /** Taps [label], then delivers the service start with [action] that the tap asked the host for. */
    private fun ServiceController<MeetingMicService>.tapAndDeliver(label: String, action: String, startId: Int) {
        rule.tap(label)
        // Start ids must rise across deliveries to the same controller, so each caller passes the
        // next one.
        withIntent(echo.startedService(action)).startCommand(0, startId)
    }

    @Test
    fun aMeetingOpensWithSpeakersFilesAndSegmentAudio() {
        rule.waitToSee("主要功能")
        rule.openTab("会议")
        rule.waitToSee("周会")
        rule.tap("查看")
        rule.waitToSee("说话人：发言人 1")
        rule.tap("纪要")
        rule.waitToSee("会议「周会」共 2 段，0 次暂停。")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.tap("播放")
        // Playing a segment fetches the audio once; 下一段 makes the count two.
        rule.waitFor { received("GET api/meetings/1/audio") == 1 }
        rule.tap("下一段")
        rule.waitFor { received("GET api/meetings/1/audio") == 2 }
        rule.waitToSee("第 2/2 段")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitToSee("🎙 用手机录音")
    }

    @Test
    fun recordingOnThePhoneIsUploadedAndStoppedOnTheServer() {
        val mic = recordOnThePhone(1_500)
        mic.tapAndDeliver("暂停", MeetingMicService.ACTION_PAUSE, 2)
        rule.waitToSee("已暂停 · 时长在累计")
        mic.tapAndDeliver("恢复", MeetingMicService.ACTION_RESUME, 3)
        rule.waitToSee("录音中")
        // resuming may start a round that reports the pauses; finishing during it would leave the
        // last upload to a later round
        rule.passTime(1_000)
        // Waits until no upload round holds the shared sync gate before finishing.
        rule.waitFor { !MeetingMicService.syncGate.running }
        mic.tapAndDeliver("结束", MeetingMicService.ACTION_STOP, 4)
        rule.waitFor(20_000) { received("POST api/meeting/stop") == 1 }
        // Exactly one segment for 1.5 s of talk.
        assertEquals(1, received("POST api/meeting/segment"))
        assertTrue(received("POST api/meeting/pauses") >= 1)
        rule.waitToSee("🎙 用手机录音")
        mic.destroy()
    }

    @Test
    fun aStartThatFindsTheMicrophoneTakenAwayStillEntersTheForegroundBeforeItStops() {
        rule.waitToSee("主要功能")
        rule.openTab("会议")
        rule.tap("🎙 用手机录音")
        val start = echo.startedService(MeetingMicService.ACTION_START)
        // Permission is withdrawn after the UI asked for the start but before the service runs.
        shadowOf(echo.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Robolectric.buildService(MeetingMicService::class.java, start).create().startCommand(0, 1).get()
        // Even so, the service took the data-sync foreground type and then stopped itself.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, mic.foregroundServiceType)
        assertTrue(shadowOf(mic).isStoppedBySelf)
        rule.waitToSee("没有麦克风权限：先在 App 里给它", substring = true)
    }

    @Test
    fun uploadWaitsWhileTheComputerRecordsAnotherMeetingThenSyncNowSendsIt() {
        val mic = recordOnThePhone(1_000)
        // The server now records its own meeting, which holds back the phone's upload.
        echo.server.startComputerMeeting("电脑上的会")
        mic.tapAndDeliver("结束", MeetingMicService.ACTION_STOP, 2)
        rule.waitToSee("待上传 1 段 · 等电脑那场结束", ms = 20_000)
        assertEquals(0, received("POST api/meeting/segment"))

        // Ends the computer's meeting through the API. That is the first meeting/stop, so the
        // phone's upload makes it two.
        runBlocking { echo.api().meetingStop() }
        mic.tapAndDeliver("现在同步", MeetingMicService.ACTION_SYNC, 3)
        rule.waitFor(20_000) { received("POST api/meeting/stop") == 2 }
        assertEquals(1, received("POST api/meeting/segment"))
        mic.destroy()
    }

    @Test
    fun withoutEchoTheRecordingStaysOnThePhoneAndARetryIsOffered() {
        val mic = recordOnThePhone(1_000)
        echo.server.stop()
        mic.tapAndDeliver("结束", MeetingMicService.ACTION_STOP, 2)
        rule.waitToSee("没网 / 连不上 ECHO：音频都在手机里，有网再点「重试同步」", ms = 20_000)
        rule.waitToSee("重试同步")
        mic.destroy()
    }

    @Test
    fun aFinishedMeetingBecomesANotificationThatOpensIt() {
        rule.waitToSee("主要功能")
        // the first tick only learns where the feed stands
        rule.waitFor { received("GET api/events/feed") == 1 }
        // The start and stop happen after the first read of the feed, so they appear as new
        // events.
        runBlocking {
            echo.server.startComputerMeeting("产品评审")
            echo.api().meetingStop()
        }
        val nm = shadowOf(echo.app.getSystemService(NotificationManager::class.java))
        rule.waitFor(15_000) { nm.allNotifications.any { shadowOf(it).contentText == "「产品评审」可以看了" } }
        val tap = nm.allNotifications.first { shadowOf(it).contentText == "「产品评审」可以看了" }.contentIntent
        // The tap intent carries the meeting's title under echo_open_meeting.
        assertEquals("产品评审", shadowOf(tap).savedIntent.getStringExtra("echo_open_meeting"))
    }
}
