/*
 * Fetches one meeting audio segment into a cache file for playback. fetch reuses a non-empty
 * cached file if one exists; otherwise it calls EchoApi.meetingAudio and streams the body into a
 * .part file that is then renamed into place. It returns Cached, Downloaded or Failed. clear
 * deletes a meeting's cached segments by file-name prefix.
 */
package com.echo.contact.data

import com.echo.contact.audio.MeetingAudio
import okhttp3.ResponseBody
import java.io.File

/**
 * 拉一段会议录音到本地文件，给播放用。
 *
 * 存到 cacheDir，文件名见 [MeetingAudio.cacheName]，重放同一段不重复下。
 *
 * 拉流走 [EchoApi]，用 @Streaming 把 body 直接流进文件，不进堆。
 * 失败返回明确原因而不是抛异常——播放失败要给人看。
 */
class MeetingAudioFetcher(
    private val api: EchoApi,
    private val cacheDir: File,
) {
    sealed interface Outcome {
        data class Cached(val file: File) : Outcome          // 命中本地，没拉流
        data class Downloaded(val file: File, val bytes: Long) : Outcome
        data class Failed(val message: String) : Outcome
    }

    suspend fun fetch(mid: Int, seg: Int): Outcome {
        val target = File(cacheDir, MeetingAudio.cacheName(mid, seg))
        // 已在本地且非空 → 直接复用。
        if (target.isFile && target.length() > 0) return Outcome.Cached(target)

        val resp = try {
            api.meetingAudio(mid, seg)
        } catch (e: Exception) {
            return Outcome.Failed("取音频失败：${e.message ?: e::class.java.simpleName}")
        }
        val body: ResponseBody? = resp.body()
        // A non-2xx code or a missing body becomes a readable message; for example, a 404 for seg
        // 3 reports that this meeting has no segment 3.
        if (!resp.isSuccessful || body == null) {
            return Outcome.Failed(
                when (resp.code()) {
                    401, 403 -> "令牌不对了，去面板重新配对一次"
                    404 -> "这场会议没有第 $seg 段音频"
                    416 -> "段号超出范围"
                    else -> "HTTP ${resp.code()}"
                }
            )
        }
        // 先写 .part 再改名：读到一半的文件不会被当成可用缓存留下。
        return try {
            cacheDir.mkdirs()
            val tmp = File(cacheDir, MeetingAudio.cacheName(mid, seg) + ".part")
            // Closing both streams through use also releases the streamed response body.
            tmp.outputStream().use { out ->
                body.byteStream().use { input -> input.copyTo(out) }
            }
            // An empty download is discarded, so no zero-length file is left behind to be mistaken
            // for a cache hit.
            if (tmp.length() <= 0) {
                tmp.delete()
                Outcome.Failed("这段音频是空的")
            } else {
                if (!tmp.renameTo(target)) {
                    // 改名失败时退化为拷贝。
                    tmp.copyTo(target, overwrite = true); tmp.delete()
                }
                Outcome.Downloaded(target, target.length())
            }
        } catch (e: Exception) {
            Outcome.Failed("存音频失败：${e.message ?: e::class.java.simpleName}")
        }
    }

    /** 清掉本场会议的全部音频缓存。 */
    fun clear(mid: Int) {
        runCatching {
            // The prefix ends in -seg, so clearing meeting 1 does not match the files of meeting
            // 12.
            cacheDir.listFiles { f -> f.name.startsWith("meeting-$mid-seg") }
                ?.forEach { it.delete() }
        }
    }
}
