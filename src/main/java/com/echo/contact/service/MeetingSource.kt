package com.echo.contact.service

/**
 * 客户端（会议来源）字面量。
 */
object MeetingSource {
    /** 手机会议来源字面。 */
    const val PHONE = "phone"
}
