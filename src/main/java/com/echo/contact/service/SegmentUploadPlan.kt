package com.echo.contact.service

/**
 * 在已确认水位之上，按 [plannedSeqs]（升序遍历）对照 [doneSeqs]（本轮已确认成功的 seq），
 * 推进**连续前缀**水位并返回新水位。
 *
 * 只收"水位恰好的下一段"：连续且已成功，就把水位推到它；一旦碰到第一个缺口就停止。
 * 低于或等于 [acknowledged] 的段不改变水位。
 */
fun contiguousAcknowledged(
    acknowledged: Int,
    plannedSeqs: List<Int>,
    doneSeqs: Set<Int>,
): Int {
    var acked = acknowledged
    for (seq in plannedSeqs.sorted()) {
        if (seq <= acked) continue          // 已确认范围，不碰
        if (seq == acked + 1 && seq in doneSeqs) acked = seq   // 连续且成功 → 推进
        else break                          // 碰到第一个缺口，停止
    }
    return acked
}
