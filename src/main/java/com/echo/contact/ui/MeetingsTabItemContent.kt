/*
 * Builds one meeting row for the meetings tab inside EchoCard. It forwards every argument
 * to MeetingsHeader, reading the state holders for it; the header receives the meeting data, the
 * recording flags, the state values and the start action.
 */
package com.echo.contact.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.echo.contact.data.dto.MeetingStatus
import com.echo.contact.service.MeetingOwner
import com.echo.contact.service.MicState
import com.echo.contact.service.PendingSyncSummary

@Composable
internal fun LazyItemScope.MeetingsTabItemContent(
    meeting: MeetingStatus,
    phoneRecording: Boolean,
    serverActive: Boolean,
    owner: MeetingOwner?,
    micState: State<MicState>,
    pendingSync: State<PendingSyncSummary>,
    startPhoneMeeting: () -> Unit,
    localCtx: Context,
    vm: MainViewModel,
    note: State<String>,
) {
    EchoCard {
        // The micState, pendingSync and note holders are passed on as State objects rather than
        // read here, so this function itself reads none of their values.
        MeetingsHeader(
            meeting = meeting,
            phoneRecording = phoneRecording,
            serverActive = serverActive,
            owner = owner ?: MeetingOwner.NONE,
            micState = micState.value,
            pendingSync = pendingSync.value,
            startPhoneMeeting = startPhoneMeeting,
            localCtx = localCtx,
            vm = vm,
            note = note.value,
        )
    }
}
