package com.echo.contact.ui

/** DSH 网页相关失败的显示内容：标题和详情。 */
data class DshWebFailure(val title: String, val detail: String)
