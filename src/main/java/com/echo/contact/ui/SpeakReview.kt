/*
 * Reads a day's review aloud: per-round briefs from the API first, then the summary's whole-day
 * lastBrief, otherwise only a note is set and nothing is spoken.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.DailyReviewSummary
import kotlin.coroutines.cancellation.CancellationException

// 播报某天回顾:先取当天回顾里每轮的 brief 拼起来;
// 若没拿到,退到 summary.lastBrief 整天简报。
// 都没有就不播,提示还没有可念的回顾播报。
internal suspend fun MainViewModel.speakReview(summary: DailyReviewSummary) {
    val parts = mutableListOf<String>()

    // Skips the request when the day has no rounds or no day key.
    if (summary.todayTurns > 0 && summary.today.isNotBlank()) {
        try {
            val resp = api().dailyReviewDay(summary.today)
            if (resp.isSuccessful) {
                parts.addAll(
                    resp.body()
                        ?.turns
                        ?.mapNotNull { it.brief.takeIf { b -> b.isNotBlank() } }
                        ?: emptyList()
                )
            }
        } catch (e: CancellationException) {
            throw e // 调用方已取消：不兜底、不念
        } catch (e: Exception) {
            // 取不到就走下面的兜底
        }
    }
    if (parts.isEmpty()) {
        summary.lastBrief?.takeIf { it.isNotBlank() }?.let { parts.add(it) }   // 整天简报兜底
    }
    if (parts.isEmpty()) {
        _speakNote.value = "还没有可念的回顾播报"
        return
    }
    // Briefs "A" and "B" are spoken as "A\nB".
    speak(parts.joinToString("\n"))
}
