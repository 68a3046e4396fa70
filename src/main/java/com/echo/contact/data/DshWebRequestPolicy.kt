package com.echo.contact.data

import java.util.Locale

/**
 * 内置浏览器（dsh WebScreen）认证决策。
 *
 * 设计：设备内置 WebView 要把工作室拉到页面里，它发出去的每个请求都得决定要不要带认证。
 * 安全底线就一条：只给"同源"请求补，绝不把 token 发到别的域名。
 *
 * 同源（工作室域名下的接口、资源）补，跨域（外部公网地址）不补。
 * 外部 http(s) 仍然照常访问，只是不带 token。
 *
 * 仅管"补不补 Authorization 头"。
 */
object DshWebRequestPolicy {

    /** 认证头名。 */
    const val HEADER = "Authorization"
    private const val SCHEME_BEARER = "Bearer "

    /** 一个 URL 的"互操作同源"标识：scheme + 小写 host + 显式（非默认）端口。不是 http(s) 或解析不了返回 null。不理 query/fragment。 */
    fun originOf(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return null
        val schemeEnd = u.indexOf("://")
        if (schemeEnd <= 0) return null
        val scheme = u.substring(0, schemeEnd).lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        val rest = u.substring(schemeEnd + 3).substringBefore('/').substringBefore('?').substringBefore('#')
        if (rest.isEmpty()) return null
        // 去掉 userinfo（user:pass@）
        val hostPort = rest.substringAfterLast('@').ifEmpty { return null }
        val host: String
        val portStr: String?
        if (hostPort.startsWith("[")) { // IPv6 方括号
            val close = hostPort.indexOf(']').takeIf { it >= 0 } ?: return null
            host = hostPort.substring(0, close + 1)
            val after = hostPort.substring(close + 1)
            portStr = if (after.startsWith(":")) after.substring(1) else null
        } else {
            val colon = hostPort.lastIndexOf(':')
            if (colon >= 0) { host = hostPort.substring(0, colon); portStr = hostPort.substring(colon + 1) }
            else { host = hostPort; portStr = null }
        }
        if (host.isEmpty()) return null
        val port: Int? = if (portStr.isNullOrEmpty()) null else portStr.toIntOrNull() ?: return null
        val default = if (scheme == "https") 443 else 80
        val portPart = if (port == null || port == default) "" else ":$port"
        return scheme + "://" + host.lowercase(Locale.ROOT) + portPart
    }

    /** 同源 = 双方都能判定出 origin 且相等；任一为 null（非 http(s) / 坏地址）→ 否。 */
    fun isSameOrigin(requestUrl: String?, pageUrl: String?): Boolean {
        val ro = originOf(requestUrl) ?: return false
        val po = originOf(pageUrl) ?: return false
        return ro == po
    }

    /**
     * 决策：是否给 [requestUrl] 补 token。
     * - requestUrl 非 http(s) → 不补（data:/blob:/file:/chrome:…）
     * - 页面地址读不出 origin（空白页/about:blank/坏地址）→ 不补（判断不了同源）
     * - 跨域（request origin != page origin）→ 不补（不泄露 token）
     * - 同源但没有 token → 不补
     * - 同源且有 token → 补；detail 说明原因
     */
    fun decide(requestUrl: String?, pageUrl: String?, token: String?): DshWebDecision {
        val ro = originOf(requestUrl)
        if (ro == null) {
            return DshWebDecision(false, null, DshWebAuthReason.NOT_HTTP,
                "不补：这不是 http(s) 请求（没有可比的 origin）")
        }
        val po = originOf(pageUrl)
        if (po == null) {
            return DshWebDecision(false, null, DshWebAuthReason.PAGE_UNKNOWN,
                "不补：页面地址读不出 origin，判断不了同源")
        }
        if (ro != po) {
            return DshWebDecision(false, null, DshWebAuthReason.CROSS_ORIGIN,
                "不补：跨域请求（$ro$po），令牌只发给同源")
        }
        val t = token?.trim().orEmpty()
        if (t.isEmpty()) {
            return DshWebDecision(false, null, DshWebAuthReason.NO_TOKEN,
                "不补：手机上还没有配对令牌（去「设置 → 连接」配对）")
        }
        return DshWebDecision(true, bearerFor(t), DshWebAuthReason.SAME_ORIGIN,
            "补：同源请求（$ro），令牌只放请求头")
    }

    /** "Bearer <token>"；token 为 null 时按空串处理。 */
    fun bearerFor(token: String?): String = SCHEME_BEARER + (token ?: "").trim()

    /** 令牌对外一律掩码（只露长度）。 */
    fun maskToken(token: String?): String {
        val t = token?.trim().orEmpty()
        if (t.isEmpty()) return ""
        return "${t.length} 位，已隐藏）"
    }

    /**
     * 「页面请求」日志的一行：请求的 origin + 决策说明，不带令牌值。
     * requestUrl 非 http 时 origin 部分为空串。
     */
    fun logLine(requestUrl: String?, decision: DshWebDecision): String =
        "${originOf(requestUrl) ?: ""} -> ${decision.detail}"

    /**
     * 从返回的响应头里只留缓存相关的头（缓存控制 + 校验 + 过期），其余一律去掉。
     * key 小写比对，值保留原样。
     */
    fun responseHeaders(raw: Map<String, String>): Map<String, String> {
        val keep = setOf(
            "cache-control", "etag", "last-modified", "expires",
        )
        val out = LinkedHashMap<String, String>()
        for ((k, v) in raw) {
            if (k.lowercase(Locale.ROOT) in keep) out[k] = v
        }
        return out
    }
}
