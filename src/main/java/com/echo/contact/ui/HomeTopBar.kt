package com.echo.contact.ui

/**
 * 顶部栏渲染参数。
 */
sealed class HomeTopBar {
    /** 不显示顶部栏。 */
    data object None : HomeTopBar()

    /**
     * 顶部标题文本。
     */
    data class Title(val text: String) : HomeTopBar()
}
