package com.echo.contact.ui

/** 一项能力的展示态：能力 + 副文案 + 启用态。 */
data class ReviewFeatureTile(
    val feature: ReviewFeature,
    val subtitle: String,
    val enabled: Boolean,
)
