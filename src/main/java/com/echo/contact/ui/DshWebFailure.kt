package com.echo.contact.ui

import com.echo.contact.data.DshWebRequestPolicy

/** DSH 网页相关失败的显示内容：标题和详情。 */
data class DshWebFailure(val title: String, val detail: String)

/** 待打开地址的 origin（scheme://host:port）；读不出时给一个可读的标签 */
fun dshWebOriginLabel(url: String?): String =
    DshWebRequestPolicy.originOf(url) ?: "地址异常（读不出 origin）"

/**
 * errorCode 是 WebViewClient.onReceivedError 的错误码。
 * description 是系统报的串（可空），去掉首尾空白后原样嵌进说明里。
 */
fun dshWebLoadFailure(errorCode: Int, description: String?, failingUrl: String?): DshWebFailure {
    val origin = dshWebOriginLabel(failingUrl)
    val descPart = description?.trim().orEmpty()
    val tail = if (descPart.isNotEmpty()) descPart else ""
    return when (errorCode) {
        // https 页里混进了 http 资源
        -16 -> DshWebFailure(
            title = "被安全策略拦下",
            detail = "$origin 不安全（http 与 https 混用） $tail\n让服务端用 https，或确认中继地址是不是拼错了。"
        )
        // 域名解析失败
        -2 -> DshWebFailure(
            title = "连不上：域名解析失败",
            detail = "手机解析不了 $origin $tail\n先确认手机能上网；中继地址是电脑给的，如果电脑换了网络，回首页刷新状态再点一次。"
        )
        -15 -> DshWebFailure(
            title = "",
            detail = "$origin$tail"
        )
        -11 -> DshWebFailure(
            title = "",
            detail = "服务端给过来的地址读不懂（$origin$tail\n回首页刷新状态再试；还不行就是服务端给错了地址。"
        )
        -10 -> DshWebFailure(
            title = "地址的协议不支持",
            detail = "服务端给的地址不是 http(s)（$origin$tail\n回首页刷新状态；若仍这样，服务端那条中继配置有问题。"
        )
        // 重定向过多
        -9 -> DshWebFailure(
            title = "",
            detail = "$origin 反复要求跳转 $tail\n多半是中继的会话已经失效，回首页刷新状态、让它重新发一个地址。"
        )
        // 超时
        -8 -> DshWebFailure(
            title = "",
            detail = "$origin 在限定时间内没有响应 $tail"
        )
        -7 -> DshWebFailure(
            title = "",
            detail = "$origin 的连接中途断了 $tail"
        )
        // 连不上主机
        -6 -> DshWebFailure(
            title = "",
            detail = "$origin$tail\n中继可能已经断了（电脑上的「允许手机经后端中转」是不是关了？），回首页刷新后重试。"
        )
        -1 -> DshWebFailure(
            title = "打不开这个网页",
            detail = "$origin 报了个没分类的错误 $tail\n先点重试；一直这样就回首页刷新状态再点一次。"
        )
        // 地址指向本地文件
        -14, -13 -> DshWebFailure(
            title = "打不开（本地文件）",
            detail = "这条地址指向了本机文件而不是网页 $tail\nApp 只允许打开服务端给的网页地址。"
        )
        // 兜底：标题带上错误码
        else -> DshWebFailure(
            title = "打不开这个网页（错误 $errorCode",
            detail = "$origin $tail\n先点重试；一直这样就回首页刷新状态再点一次。"
        )
    }
}

/**
 * HTTP 状态码 ≥400 时的失败说明。
 * 返回 null = <400，不是失败。
 */
fun dshWebHttpFailure(statusCode: Int, url: String?): DshWebFailure? {
    if (statusCode < 400) return null
    val origin = dshWebOriginLabel(url)
    return when (statusCode) {
        401 -> DshWebFailure(
            title = "中继说没授权（401）",
            detail = "$origin 拒绝了这次请求：手机上这条令牌没被认。\n去「设置 → 连接」重新配对，再回首页刷新状态后重试。"
        )
        403 -> DshWebFailure(
            title = "这条只读会话已失效（403）",
            detail = "$origin 不接受这条会话了。\n它每次中继重连都会换新，回首页刷新状态（等地址更新）再点这个入口。"
        )
        404 -> DshWebFailure(
            title = "地址不存在（404）",
            detail = "$origin 上没有这个页面。\n服务端换了地址（端点/会话变了），回首页刷新状态再点一次。"
        )
        429 -> DshWebFailure(
            title = "",
            detail = "$origin 让先缓一缓。等十几秒再点重试。"
        )
        502, 503, 504 -> DshWebFailure(
            title = "电脑那边暂时不可用（HTTP $statusCode",
            detail = "$origin$statusCode"
        )
        else -> DshWebFailure(
            title = "服务端回了个错误（HTTP $statusCode",
            detail = "$origin$statusCode。先点重试；一直这样就回电脑上看一眼。"
        )
    }
}

/**
 * Content-Type → 该声明的 charset：
 * 空的按 utf-8；写了 charset 就用它；文本类按 utf-8；其余返回 null。
 */
fun dshWebCharsetOf(contentType: String?): String? {
    val ct = contentType?.trim().orEmpty()
    if (ct.isEmpty()) return "utf-8"
    val hinted = ct.lowercase().indexOf("charset=")
    if (hinted >= 0) {
        // 取 charset= 之后、分号之前的部分
        val cs = ct.substring(hinted + 8).substringBefore(';').trim()
        if (cs.isNotEmpty()) return cs
    }
    val mime = ct.substringBefore(';').trim().lowercase()
    val textual = mime.startsWith("text/") ||
        mime.contains("javascript") || mime.contains("json") ||
        mime.contains("xml") || mime.contains("svg")
    return if (textual) "utf-8" else null
}
