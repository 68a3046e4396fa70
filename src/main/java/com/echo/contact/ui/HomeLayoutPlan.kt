/*
 * Holds one set of home-screen dp and sp sizes and checks whether they fit the screen height.
 * contentHeightDp adds the page top and bottom padding, GAP_COUNT gaps and every height in
 * sections. spareHeightDp subtracts that total from heightDp, and fits accepts a shortfall of up
 * to 0.01dp. The width helpers split the row between two side cards and estimate the composer
 * field. undersizedTouchTargets keeps the touchTargets entries whose ok is false, and every value
 * is recomputed on each read, so a copy() reflects new fields.
 */
package com.echo.contact.ui

import com.echo.contact.ui.HomeLayoutSpec.GAP_COUNT
import com.echo.contact.ui.HomeLayoutSpec.PAGE_H_PADDING_DP

/**
 * 主界面高度分配计划。
 *
 * 各段高度见 [sections]；[fits] 检查主内容区总高度是否放得进可用高度。
 */
data class HomeLayoutPlan(
    val widthDp: Float,
    val heightDp: Float,
    val pageTopDp: Float,
    val pageBottomDp: Float,
    val gapDp: Float,
    val topCardDp: Float,
    val listenRowDp: Float,
    val sectionLabelDp: Float,
    val commandCardDp: Float,
    val sideCardDp: Float,
    val cardPaddingDp: Float,
    val cardTitleSp: Float,
    val sectionLabelSp: Float,
) {

    /** 段列表（顶栏不占用主内容区高度）。 */
    val sections: List<HomeSection>
        get() = listOf(
            HomeSection("顶栏", 0f),
            HomeSection("应用名/状态合并卡", topCardDp),
            HomeSection("在听细条", listenRowDp),
            HomeSection("主要功能标题", sectionLabelDp),
            HomeSection("指令卡", commandCardDp),
            HomeSection("会议卡/回顾卡并列", sideCardDp),
        )

    /** 主内容区内边距 + 段间隙 + 所有段高度的总和。 */
    val contentHeightDp: Float
        get() {
            // The five non-zero sections have four gaps between them, one per adjacent pair. For
            // example, with padding 6+6, gap 6 and all MIN heights (84+44+16+134+134=412), the
            // total is 448dp.
            var sum = pageTopDp + pageBottomDp + gapDp * GAP_COUNT
            for (section in sections) {
                // The top bar section always adds 0dp.
                sum += section.heightDp
            }
            return sum
        }

    /**
     * The whole heightDp is available, and bottomNavHeightDp is not subtracted here.
     */
    val availableHeightDp: Float
        get() = heightDp

    /** 剩余空间（≥ 0 安全，< 0 表示溢出）。 */
    val spareHeightDp: Float get() = availableHeightDp - contentHeightDp

    /**
     * A spare of -0.005dp still fits, while -0.02dp does not.
     */
    val fits: Boolean get() = spareHeightDp >= -0.01f

    /** 底部导航固定高度。 */
    val bottomNavHeightDp: Float get() = 98f

    /** 会议/回顾并列卡宽度。 */
    val sideCardWidthDp: Float get() = (widthDp - PAGE_H_PADDING_DP * 2 - gapDp) / 2f

    /**
     * 指令输入框宽度估算：扣除页面左右内边距、卡片左右内边距、两个 48dp 按钮和 24dp 预留。
     */
    val composerFieldWidthDp: Float
        get() = widthDp - PAGE_H_PADDING_DP * 2 - 2 * cardPaddingDp - 48f - 48f - 24f

    /** 触屏目标清单。 */
    val touchTargets: List<HomeTouchTarget>
        get() = listOf(
            HomeTouchTarget("发送 / 按住说话", 48f, 48f),
            HomeTouchTarget("开始录音 / 结束录音", 48f, 48f),
            HomeTouchTarget("口述回顾 / 说完了 / 取消", 48f, 48f),
            HomeTouchTarget("在听细条（点它回指令页）", listenRowDp, 44f),
            HomeTouchTarget("底部导航两侧页签", 56f, 48f),
            HomeTouchTarget("底部导航中间那颗", 64f, 48f),
        )

    /** 不达标的目标。 */
    val undersizedTouchTargets: List<HomeTouchTarget>
        get() = touchTargets.filter { !it.ok }
}
