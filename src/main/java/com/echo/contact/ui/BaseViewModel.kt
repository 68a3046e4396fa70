/*
 * Turns failed Retrofit calls into one user-facing Chinese message. Both parseError and parseHttp
 * read the error body through errorBodySafe, which keeps at most 2000 characters and yields an
 * empty string if reading throws. They then pass that text and the HTTP code to humanMessage.
 * Subclasses can also call isBusyCode to treat 409 and 503 as a busy backend rather than a hard
 * failure.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.echo.contact.data.dto.ApiErrorResponse
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * ViewModel 共享基类：统一两件事——
 *  ① 把 Response.errorBody() 抽成人话（带状态码）；② 判断是否 409/503 "后端忙"。
 */
open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    /** 从 ResponseBody 安全取文本（不抛异常，最多取前 2000 字）。*/
    private fun errorBodySafe(body: ResponseBody?): String =
        try { body?.string()?.take(2000).orEmpty() } catch (_: Exception) { "" }

    /**
     * Picks the message in order: a generic line for a blank body, then the JSON detail field,
     * then the raw text. For example, a blank body with code 500 gives "请求失败 (HTTP 500)". A body
     * of {"detail":"x"} gives "x". Unparsable text "oops" with code 502 gives "oops (HTTP 502)".
     */
    private fun humanMessage(raw: String, code: Int): String {
        if (raw.isBlank()) return "请求失败 (HTTP $code)"
        // A Gson exception, a null result or a missing detail all become null, so the raw-text
        // fallback below is used.
        val parsed = try { Gson().fromJson(raw, ApiErrorResponse::class.java)?.detail } catch (_: Exception) { null }
        return if (!parsed.isNullOrBlank()) parsed else "$raw (HTTP $code)"
    }

    /** 把一次失败的 Retrofit Response 转成给用户看的中文错误串。*/
    protected fun parseError(resp: Response<*>): String =
        humanMessage(errorBodySafe(resp.errorBody()), resp.code())

    /** 把 HttpException 转成给用户看的中文串。*/
    protected fun parseHttp(e: HttpException): String =
        humanMessage(errorBodySafe(e.response()?.errorBody()), e.code())

    /** 409/503 视为后端忙。*/
    protected fun isBusyCode(code: Int): Boolean = code == 409 || code == 503
}
