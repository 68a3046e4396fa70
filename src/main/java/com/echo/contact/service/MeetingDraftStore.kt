/*
 * Keeps one directory per meeting under the root, holding a JSON manifest and numbered audio
 * segment files. Every path passes through dirOf, so each clientId is sanitized before it touches
 * disk. Drafts are treated as values: the mark methods return updated copies, and nothing reaches
 * disk until save writes the manifest. Reading goes through read, which turns missing or
 * undecodable manifests into null, so list, pending and withAudio skip those directories silently.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 离线草稿仓库：**每场会议一个目录**，放在 [root] 下。
 *
 *   <root>/<clientId>/manifest.json   ← 草稿状态
 *   <root>/<clientId>/seg-0001.wav
 *   ...
 *
 * 每次改动 → 同目录 `manifest.json.tmp` 重写 → `renameTo` 覆盖正文件。
 *
 * ## 残缺清单处理
 * [loadOrCreate] 发现读得到但已损坏的清单时**不覆盖**，另起一份新草稿，老目录原样留盘；
 * 调用方把「另起一份」的提示出给用户。
 *
 * ## 不自动删音频
 * [retainUploadedAudio] 恒为 true；删音频靠 [purgeAudio]，整场删除靠 [deleteDraft]。
 */
class MeetingDraftStore(
    /** 草稿根目录。构造注入。 */
    private val root: File,
) {
    companion object {
        const val MANIFEST_NAME = "manifest.json"

        // 本地时区、秒精度，无小数秒。
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        private val ID_STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        /**
         * Seq is zero-padded to four digits, so seq 7 gives seg-0007 plus the format's extension,
         * while a seq above 9999 simply gets more digits.
         */
        fun segmentName(seq: Int, format: SegmentFormat = SegmentFormat.WAV): String =
            "seg-%04d.%s".format(seq, format.extension)

        /**
         * 生成 clientId（`phone-<yyyyMMddHHmmss>-<4 位十六进制随机数>`）。clientId 同时是目录名，
         * 落盘前经 [safeName] 安全化。
         */
        fun newClientId(now: LocalDateTime = LocalDateTime.now(), rnd: Int = (0..0xFFFF).random()): String =
            "phone-${now.format(ID_STAMP)}-${"%04x".format(rnd and 0xFFFF)}"

        /**
         * Converts through the system default zone, so the same instant renders differently on
         * devices in different zones; epochOf reverses it with the same zone.
         */
        fun isoOf(epochMs: Long): String =
            LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault()).format(ISO)

        fun isoOf(at: LocalDateTime): String = at.format(ISO)

        /** 把 [ISO] 格式的时间解析回 epoch ms；空或解析失败 → null。*/
        fun epochOf(iso: String?): Long? = try {
            // Whitespace-only input counts as empty, and text with fractional seconds or a zone
            // suffix fails the pattern, so the catch returns null.
            val s = iso?.trim().orEmpty()
            if (s.isEmpty()) null else LocalDateTime.parse(s, ISO).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
        } catch (_: Exception) {
            null
        }

        /** 最大 seq（空 → 0）。供 [markUploaded] 计算 `acknowledgedSegments`。*/
        fun maxSeq(draft: MeetingDraft): Int = draft.segments.maxOfOrNull { it.seq } ?: 0
    }

    /**
     * All path helpers build on this, so a clientId such as a.b/c resolves to the directory a_b_c
     * directly under root.
     */
    fun dirOf(clientId: String): File = File(root, safeName(clientId))

    fun manifestFile(clientId: String): File = File(dirOf(clientId), MANIFEST_NAME)

    fun segmentFile(clientId: String, seq: Int, format: SegmentFormat = SegmentFormat.WAV): File =
        File(dirOf(clientId), segmentName(seq, format))

    fun audioFileOf(clientId: String, seg: DraftSegment): File = File(dirOf(clientId), seg.file)

    /**
     * 读单个草稿的清单；不存在 / 读不进 → null。
     */
    fun load(clientId: String): MeetingDraft? = read(manifestFile(clientId).takeIf { it.isFile })

    /** 清单按 startedAt 升序（同值按 clientId）。读不进 / 无 manifest 的目录跳过。*/
    fun list(): List<MeetingDraft> =
        root.listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { read(File(it, MANIFEST_NAME).takeIf(File::isFile)) }
            .sortedWith(compareBy({ it.startedAt }, { it.clientId }))

    /** 待补传的草稿（见 [needsSync]）。*/
    fun pending(): List<MeetingDraft> = list().filter { it.needsSync() }

    /**
     * 写清单：同目录 `manifest.json.tmp` 重写 → `renameTo` 覆盖正文件。返回是否落盘成功。
     * 目录不存在先建。
     */
    fun save(draft: MeetingDraft): Boolean {
        val dir = dirOf(draft.clientId)
        // Returns false before any bytes are written if the directory is absent and cannot be
        // created.
        if (!dir.isDirectory && !dir.mkdirs()) return false
        val text = OfflineMeetingJson.encode(draft)
        val tmp = File(dir, "$MANIFEST_NAME.tmp")
        return try {
            // Writing the temp file first means a failure during the write leaves the previous
            // manifest untouched.
            tmp.writeBytes(text.toByteArray(Charsets.UTF_8))
            // rename 失败 → 直接把内容写到目标文件。
            if (tmp.renameTo(manifestFile(draft.clientId))) {
                true
            } else {
                // On this branch the manifest is overwritten in place and the leftover temp file
                // is removed, and the result is still true.
                manifestFile(draft.clientId).writeBytes(text.toByteArray(Charsets.UTF_8))
                tmp.delete()
                true
            }
        } catch (_: Exception) {
            runCatching { tmp.delete() }
            false
        }
    }

    /**
     * 打开（或新建）一场会议的草稿。
     *
     * - **无清单 / 读不进** → 照原 clientId 新建。
     * - **读得进且未损坏** → 复用。
     * - **读得进但 [MeetingDraft.looksDamaged]** → **不覆盖**：用新 clientId 另起一份，老目录原样留盘，
     *   返回 [DraftLoad.Recovered] 附提示文字。
     */
    fun loadOrCreate(
        clientId: String,
        startedAt: String,
        source: String = "phone",
    ): DraftLoad {
        // load yields null both when no manifest exists and when it fails to decode, so an
        // undecodable manifest falls through to the final branch and keeps the same clientId.
        val existing = load(clientId)
        if (existing != null && !existing.looksDamaged()) return DraftLoad.Ok(existing)
        // The fresh draft gets a new clientId and therefore a new directory; nothing is saved
        // here, so the caller must call save to create it.
        if (existing != null) {
            // 老目录不动，新开一份。
            val fresh = MeetingDraft(
                clientId = newClientId(),
                startedAt = startedAt,
                source = source,
            )
            return DraftLoad.Recovered(
                draft = fresh,
                note = "上一份清单读不懂（${manifestFile(clientId).name}），已另起一份；旧目录原样留着",
            )
        }
        return DraftLoad.Ok(MeetingDraft(clientId = clientId, startedAt = startedAt, source = source))
    }

    /**
     * 标记 `seq ≤ upTo` 的分片已确认。返回新草稿（不就地改）。`seq > upTo` 的分片原样保留。
     * 单调：`upTo` 不大于已确认数时原样返回。
     */
    fun markAcknowledged(draft: MeetingDraft, upTo: Int): MeetingDraft {
        // Example: with acknowledged 2, segments 1 to 5 and upTo 4, segments 1 to 4 are marked
        // uploaded and acknowledged becomes 4; upTo 2 returns the same instance.
        if (upTo <= draft.acknowledgedSegments) return draft
        val segs = draft.segments.map { s -> if (s.seq <= upTo) s.copy(uploaded = true) else s }
        return draft.copy(segments = segs, acknowledgedSegments = upTo)
    }

    /** 标记整场已上传，并记下 server id。 */
    fun markUploaded(draft: MeetingDraft, serverMeetingId: Int = draft.serverMeetingId): MeetingDraft {
        // serverMeetingId 必须为正；0 / 负视为未知→沿用
        val sid = if (serverMeetingId > 0) serverMeetingId else draft.serverMeetingId
        // 整场已上传 → 所有分片视为已确认。
        val upTo = maxOf(draft.acknowledgedSegments, maxSeq(draft))
        // Every segment is flagged, and acknowledgedSegments never drops: with acknowledged 3 and
        // max seq 5 it becomes 5, and with no segments it stays as it was.
        val segs = draft.segments.map { s -> s.copy(uploaded = true) }
        return draft.copy(serverMeetingId = sid, segments = segs, acknowledgedSegments = upTo, uploaded = true)
    }

    /**
     * 上传成功后是否保留本地音频。**恒为 true**。
     *
     * 只是查询，不做删除。删除靠 [purgeAudio] 或 [deleteDraft]。
     */
    fun retainUploadedAudio(): Boolean = true

    /**
     * 只删**音频**文件，清单不动。返回删掉的文件数与字节数。
     */
    fun purgeAudio(draft: MeetingDraft): PurgeOutcome {
        var deleted = 0
        var bytes = 0L
        draft.segments.forEach { seg ->
            val f = audioFileOf(draft.clientId, seg)
            try {
                if (f.isFile) {
                    // The length is read before deleting because it cannot be read afterwards;
                    // missing files and failed deletes add nothing to either count.
                    val n = f.length()
                    if (f.delete()) {
                        deleted++
                        bytes += n
                    }
                }
            } catch (_: Exception) {
                // 单条失败不影响其余文件的删除。
            }
        }
        return PurgeOutcome(files = deleted, bytes = bytes)
    }

    /** 清单里有分片的草稿。*/
    fun withAudio(): List<MeetingDraft> =
        list().filter { it.segments.isNotEmpty() }

    /**
     * 删草稿目录（清单 + 全部音频）。只清设备。返回是否删净。
     */
    fun deleteDraft(clientId: String): Boolean {
        val dir = dirOf(clientId)
        // Manifest and audio go together, and the result is false if anything in the tree could
        // not be deleted.
        return dir.deleteRecursively()
    }

    private fun read(f: File?): MeetingDraft? {
        if (f == null || !f.isFile) return null
        return try {
            // Decodes as UTF-8; any read or decode exception becomes null, just like an absent
            // manifest.
            OfflineMeetingJson.decode(f.readBytes().toString(Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    /** clientId 安全化做目录名：只留字母、数字、`-`、`_`，其余转下划线。 */
    private fun safeName(clientId: String): String =
        clientId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
}
