/*
 * A pending open request; two requests with the same name still differ by seq, so they compare
 * unequal.
 */
package com.echo.contact.ui

data class MeetingOpenRequest(val name: String, val seq: Long)   // seq 让同名再开也能触发
