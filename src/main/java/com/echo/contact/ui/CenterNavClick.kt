package com.echo.contact.ui

/** 中央按钮的点击：执行 [click] 并报告已处理。 */
internal fun centerNavClick(click: () -> Unit): () -> Boolean = {
    click()
    true
}
