/*
 * Collects 16-bit PCM samples in a growable ShortArray, with count marking how many slots are in
 * use. Every append grows the array through ensureCapacity before writing. Reads and exports see
 * only the first count samples. clear keeps the allocated array for reuse.
 */
package com.echo.contact.service

/**
 * 可动态增长的 short 缓冲，用于在内存里攒 16bit PCM 采样。
 *
 * 作为 [AbstractList]<Short>，`size` 和随机访问 [get] 都按"采样点"数算；额外提供
 * [toShortArray] / [toPcmBytes] 等面向音频流程的方法。
 */
class PcmBuffer(initialCapacity: Int = 0) : AbstractList<Short>() {

    /**
     * A negative initial capacity is clamped to zero, so the first growth jumps straight to 16.
     */
    private var data = ShortArray(initialCapacity.coerceAtLeast(0))
    private var count = 0

    override val size: Int get() = count

    override fun get(index: Int): Short {
        // Bounds are checked against count, not data.size, so stale slots left after clear cannot
        // be read.
        if (index < 0 || index >= count) throw IndexOutOfBoundsException("index=$index size=$count")
        return data[index]
    }

    fun addSample(sample: Short) {
        ensureCapacity(count + 1)
        data[count++] = sample
    }

    /** 把一帧里 [from, until) 区间的 short 采样追加进来 */
    fun addSamples(frame: ShortArray, from: Int, until: Int) {
        val n = until - from
        if (n <= 0) return
        ensureCapacity(count + n)
        frame.copyInto(data, count, from, from + n)
        count += n
    }

    /** 追加 n 个静音采样（0） */
    fun addZeros(n: Int) {
        if (n <= 0) return
        ensureCapacity(count + n)
        // The explicit fill matters because slots past count may still hold old samples after
        // clear.
        data.fill(0, count, count + n)
        count += n
    }

    fun clear() {
        // Only the count is reset; capacity and old contents stay.
        count = 0
    }

    /** 当前攒下的采样 ShortArray 拷贝（长度 = 采样数） */
    fun toShortArray(): ShortArray = data.copyOf(count)

    /** 小端 s16 字节流 */
    fun toPcmBytes(): ByteArray {
        // Each sample becomes two bytes, low byte first; for example, sample -2 (0xFFFE) becomes
        // FE, FF.
        val bytes = ByteArray(count * 2)
        for (i in 0 until count) {
            val s = data[i].toInt()
            bytes[i * 2] = (s and 0xFF).toByte()
            bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    private fun ensureCapacity(need: Int) {
        if (need <= data.size) return
        var cap = if (data.size == 0) 16 else data.size
        // Capacity doubles until it fits; for example, capacity 16 needing 40 grows to 32, then
        // 64.
        while (cap < need) cap *= 2
        data = data.copyOf(cap)
    }
}
