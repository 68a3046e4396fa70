/*
 * Merges CommandItem lists by id. Older pages are appended after the list, while refreshed newest
 * items go in front. Items without an id are always kept.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

/**
 * 把新拉到的一页追加到现有列表后面。
 *
 * 按 id 去重：已在列表里或本页内重复出现的 id 只保留第一次；无 id 的项一律不去重。
 */
internal fun mergeCommandPage(existing: List<CommandItem>, page: List<CommandItem>): List<CommandItem> {
    val seen = existing.mapNotNull { it.id }.toHashSet()
    // seen::add returns false for an id already present, which drops it. Existing ids [1,2] and
    // page [2,3,3,null] append 3 and null.
    return existing + page.filter { it.id?.let(seen::add) ?: true }
}

/**
 * 刷新“最新”窗口：fresh 覆盖同 id，旧版本被丢弃；面板里更早翻出来的历史条目原封不动保留。
 */
internal fun mergeFreshHead(fresh: List<CommandItem>, existing: List<CommandItem>): List<CommandItem> {
    val freshIds = fresh.mapNotNull { it.id }.toHashSet()
    // Fresh [3,1] with existing [1,2] gives [3,1,2], and the old item 1 is dropped.
    return fresh + existing.filter { it.id?.let { id -> id !in freshIds } ?: true }
}
