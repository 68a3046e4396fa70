package com.echo.contact.service

/**
 * The seam the offline upload loop talks to the server through: one `suspend` method per
 * server operation, plus a reachability probe.
 */
interface OfflineTransport {
    /** Probe whether the server is reachable. */
    suspend fun reachable(): ProbeResult

    /** Open a remote meeting. */
    suspend fun startMeeting(req: StartRequest): StartOutcome

    /** Ask the server where one meeting's upload stands. */
    suspend fun segmentCount(clientId: String, meetingId: Int): CountOutcome

    /** Upload a segment. */
    suspend fun uploadSegment(req: UploadRequest): SegmentOutcome

    /** Ask the server to stop the meeting. */
    suspend fun stopMeeting(req: StopRequest): StopOutcome

    /**
     * Report the pause intervals for a meeting. Defaults to [PauseOutcome.Unsupported].
     */
    suspend fun reportPauses(req: PauseRequest): PauseOutcome =
        PauseOutcome.Unsupported(note = "这台服务端没有上报暂停区间的接口（这次没报上去）")

    /** The server's currently active meeting. */
    suspend fun activeMeeting(): ActiveMeeting?
}
