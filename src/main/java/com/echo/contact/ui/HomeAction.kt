package com.echo.contact.ui

/**
 * These are the home card button actions; only OPEN_TAB sets switchesTab, which effectOf turns
 * into a tab switch instead of a direct action.
 */
enum class HomeAction(val switchesTab: Boolean) {
    SEND_COMMAND(false),
    DICTATE_COMMAND(false),
    START_MEETING(false),
    STOP_MEETING(false),
    START_REVIEW(false),
    START_REVIEW_ROUND(false),
    FINISH_REVIEW_ROUND(false),
    END_REVIEW(false),
    CANCEL_REVIEW(false),
    OPEN_TAB(true),
}
