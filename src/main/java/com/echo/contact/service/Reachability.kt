package com.echo.contact.service

/** 伺服端可达状态 */
enum class Reachability { REACHABLE, UNREACHABLE }
