/*
 * Builds the home screen's cards from the assistant entries plus the recording and review flags,
 * and maps button clicks to effects. A click goes through effectOf, then tabAfterClick gives the
 * tab index to show. replyPreview and elapsedClock format the reply and meeting timer text.
 */
package com.echo.contact.ui

const val HOME_REPLY_PREVIEW_CHARS: Int = 120

/**
 * A tab-switching action always targets this card's own tab; every other action is passed through
 * unchanged.
 */
fun effectOf(card: HomeCardSpec, button: HomeCardButton): HomeEffect {
    return if (button.action.switchesTab) {
        HomeEffect.SwitchTab(card.tab)
    } else {
        HomeEffect.Direct(button.action)
    }
}

/**
 * Uses the ordinal as the index, which matches ECHO_TABS because that list keeps declaration
 * order.
 */
fun tabAfterClick(currentTabIndex: Int, effect: HomeEffect): Int = when (effect) {
    is HomeEffect.SwitchTab -> effect.tab.ordinal
    is HomeEffect.Direct -> currentTabIndex
}

fun meetingCardButtons(recording: Boolean): List<HomeCardButton> {
    return if (recording) {
        listOf(HomeCardButton("结束录音", HomeAction.STOP_MEETING))
    } else {
        listOf(HomeCardButton("开始录音", HomeAction.START_MEETING))
    }
}

fun reviewCardButtons(
    reviewActive: Boolean,
    reviewRecording: Boolean,
    reviewStarting: Boolean,
): List<HomeCardButton> {
    // Checked in order: recording beats starting, and starting beats active, so active plus
    // recording yields the finish and cancel buttons.
    return when {
        reviewRecording -> listOf(
            HomeCardButton("说完了", HomeAction.FINISH_REVIEW_ROUND),
            HomeCardButton("取消", HomeAction.CANCEL_REVIEW),
        )
        reviewStarting -> listOf(HomeCardButton("准备中…", HomeAction.START_REVIEW))
        reviewActive -> listOf(
            HomeCardButton("按住说话", HomeAction.START_REVIEW_ROUND),
            HomeCardButton("结束", HomeAction.END_REVIEW),
        )
        else -> listOf(HomeCardButton("开始回顾", HomeAction.START_REVIEW))
    }
}

fun homeCards(
    micRecording: Boolean,
    reviewActive: Boolean,
    reviewRecording: Boolean,
    reviewStarting: Boolean,
): List<HomeCardSpec> {
    // Cards keep ASSISTANT_ENTRIES order; an entry whose tab has no branch below throws
    // IllegalStateException.
    return ASSISTANT_ENTRIES.map { entry ->
        when (entry.tab) {
            EchoTab.COMMANDS -> HomeCardSpec(
                kind = HomeCardKind.COMMAND,
                title = entry.title,
                subtitle = entry.subtitle,
                tab = entry.tab,
                buttons = listOf(
                    HomeCardButton("发送", HomeAction.SEND_COMMAND),
                    HomeCardButton("按住说话", HomeAction.DICTATE_COMMAND),
                ),
                linkLabel = "看全部指令",
            )
            EchoTab.MEETINGS -> HomeCardSpec(
                kind = HomeCardKind.MEETING,
                title = entry.title,
                subtitle = entry.subtitle,
                tab = entry.tab,
                buttons = meetingCardButtons(micRecording),
                linkLabel = "看会议列表",
            )
            EchoTab.REVIEW -> HomeCardSpec(
                kind = HomeCardKind.REVIEW,
                title = entry.title,
                subtitle = entry.subtitle,
                tab = entry.tab,
                buttons = reviewCardButtons(reviewActive, reviewRecording, reviewStarting),
                linkLabel = "看回顾历史",
            )
            else -> error("ASSISTANT_ENTRIES 里出现了不该有的页签：${entry.tab}")
        }
    }
}

/**
 * Trimmed text longer than maxChars is cut to maxChars characters, its trailing spaces are dropped
 * and an ellipsis is added with the truncated flag set; a non-positive maxChars leaves the text
 * whole.
 */
fun replyPreview(reply: String, maxChars: Int = HOME_REPLY_PREVIEW_CHARS): ReplyPreview {
    val full = reply.trim()
    if (full.isEmpty() || maxChars <= 0 || full.length <= maxChars) {
        return ReplyPreview(full, false)
    }
    return ReplyPreview(full.take(maxChars).trimEnd() + "…", true)
}

fun elapsedClock(seconds: Double): String {
    // Negative time counts as zero and fractions are dropped; for example, 3725.9 becomes 3725,
    // shown as 1:02:05.
    val total = seconds.coerceAtLeast(0.0).toInt()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    val mm = "%02d".format(m)
    val ss = "%02d".format(s)
    // Hours show only when non-zero and are unpadded, so 65 seconds gives 01:05.
    return if (h > 0) "$h:$mm:$ss" else "$mm:$ss"
}

fun meetingCardLine(recording: Boolean, seconds: Double, paused: Boolean): String {
    return if (recording && paused) {
        "录音中（已静音）· 已录 ${elapsedClock(seconds)}"
    } else if (recording) {
        "录音中 · 已录 ${elapsedClock(seconds)}"
    } else {
        "没在录音"
    }
}
