/*
 * Asks the view model to open the given meeting by its id.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.MeetingItem

internal fun MeetingsTabOpenAction(
    vm: MainViewModel,
    item: MeetingItem,
) {
    vm.openMeeting(item.id)
}
