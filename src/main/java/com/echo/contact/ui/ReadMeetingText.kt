package com.echo.contact.ui

import okhttp3.ResponseBody
import retrofit2.Response

/** 读取文本响应体。 */
internal fun readMeetingText(resp: Response<ResponseBody>): String =
    resp.body()?.string().orEmpty()
