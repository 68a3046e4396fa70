/*
 * Fixed-size ring buffer of levels. push fills slots at (oldest+size)%capacity until full, then
 * overwrites the oldest slot and advances oldest. at and snapshot read from oldest onward, so
 * index 0 is always the oldest sample kept.
 */
package com.echo.contact.ui

/** 电平历史环形缓冲区，支持时间顺序读取和重置。 */
class LevelHistory(
    val capacity: Int = LEVEL_HISTORY_FRAMES,
) {
    init {
        require(capacity > 0) { "波形容量必须大于 0：$capacity" }
    }

    private val values = FloatArray(capacity)
    private var oldest = 0

    /** 当前实际存了多少个样本；不超过容量。 */
    var size: Int = 0
        private set

    fun clear() {
        oldest = 0
        size = 0
        values.fill(0f)
    }

    fun push(level: Float) {
        // NaN is stored as 0.
        val v = if (!level.isNaN()) level.coerceIn(0f, 1f) else 0f
        if (size < capacity) {
            values[(oldest + size) % capacity] = v
            size += 1
        } else {
            // 已满：覆盖最旧的样本
            values[oldest] = v
            // With capacity 3, pushing 1,2,3,4 leaves the array [4,2,3] with oldest at 1, and
            // snapshot gives [2,3,4].
            oldest = (oldest + 1) % capacity
        }
    }

    fun at(index: Int): Float {
        // Indexes count from the oldest stored sample, not from the raw array slot.
        require(index in 0 until size) { "波形下标越界：$index（size=$size）" }
        return values[(oldest + index) % capacity]
    }

    /** 返回按时间顺序排列的数据副本。 */
    fun snapshot(): FloatArray = FloatArray(size) { at(it) }
}
