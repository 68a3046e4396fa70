/*
 * Shared constants for the home layout: MAX is the roomy value and MIN the tight value for
 * paddings, gaps, card heights and font sizes, plus fixed touch minimums and bar heights.
 * HomeLayoutPlan imports GAP_COUNT and PAGE_H_PADDING_DP directly.
 */
package com.echo.contact.ui

/**
 * 主界面基础竖向布局参数。
 */
object HomeLayoutSpec {
    // ── 间距/圆角 ────────────────────────────────────────────
    const val CARD_CORNER_DP = 12f
    const val CARD_GAP_DP = 4f
    const val CARD_PADDING_DP = 10f
    const val TOP_CARD_PADDING_DP = 8f
    /**
     * HomeLayoutPlan applies this on both sides, so widths lose 28dp.
     */
    const val PAGE_H_PADDING_DP = 14f
    /** 页顶/页底 padding 范围。 */
    const val PAGE_TOP_MIN_DP = 6f
    /**
     * Every padding and gap range runs from 6 to 14dp.
     */
    const val PAGE_TOP_MAX_DP = 14f
    const val PAGE_BOTTOM_MIN_DP = 6f
    const val PAGE_BOTTOM_MAX_DP = 14f
    /** 主内容区间隙范围。 */
    const val GAP_MIN_DP = 6f
    const val GAP_MAX_DP = 14f
    /**
     * This must equal the number of gaps between non-zero sections in HomeLayoutPlan.sections, so
     * adding a section means updating it.
     */
    const val GAP_COUNT = 4 // 头卡—细条 / 细条—标题 / 标题—指令卡 / 指令卡—会议行

    // ── 卡片高度 ─────────────────────────────────────────────
    /** 头卡（应用名/状态）；理想 112dp，紧张 84dp。 */
    const val TOP_CARD_MAX_DP = 112f
    /**
     * With all MAX values the content needs 576dp (492 for cards plus 84 for padding and gaps),
     * and with all MIN values it needs 448dp.
     */
    const val TOP_CARD_MIN_DP = 84f

    /** 在听细条；不低于整行触屏下限。 */
    const val LISTEN_ROW_DP = 44f

    /** 主要功能标题；理想 20dp，紧张 16dp。 */
    const val SECTION_LABEL_MAX_DP = 20f
    const val SECTION_LABEL_MIN_DP = 16f

    /** 指令卡；理想 158dp，紧张 134dp。 */
    const val COMMAND_CARD_MAX_DP = 158f
    const val COMMAND_CARD_MIN_DP = 134f

    /** 会议/回顾并列卡；与指令卡同档。 */
    const val SIDE_CARD_MAX_DP = 158f
    /**
     * This matches the command card range, so the two rows shrink by the same 24dp.
     */
    const val SIDE_CARD_MIN_DP = 134f

    /** 指令输入卡每行高度；按 48dp 主按钮/输入行。 */
    const val COMPOSER_ROW_DP = 48f
    /** 主按钮高度。 */
    const val PRIMARY_BUTTON_DP = 48f

    // ── 字号 ─────────────────────────────────────────────────
    const val CARD_TITLE_MAX_SP = 14f
    /**
     * These values are sp, not dp, and they do not enter the height sums.
     */
    const val CARD_TITLE_MIN_SP = 13f
    const val SECTION_LABEL_MAX_SP = 13f
    const val SECTION_LABEL_MIN_SP = 11f

    // ── 触屏下限 ─────────────────────────────────────────────
    const val MIN_TOUCH_DP = 48f
    /** 整行可点击区域（细条 / 卡头），允许 44dp。 */
    const val MIN_ROW_TOUCH_DP = 44f

    // ── 顶部状态带、底部系统带 ───────────────────────────────
    const val STATUS_BAR_DP = 24f
    const val SYSTEM_NAV_BAR_DP = 48f
    /** 顶栏高度（不占空间）。 */
    const val TOP_BAR_DP = 0f
    /** 状态线行高度。 */
    const val STATUS_LINE_DP = 18f
    /** 底部保留。 */
    const val RESERVE_DP = 24f

    // ── 其他小字 ─────────────────────────────────────────────
    const val HEADER_ROW_DP = 40f
}
