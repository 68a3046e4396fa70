package com.echo.contact.ui

/** 应用对外名称。*/
const val APP_TITLE = "ECHO 超级助理"
