package ru.rennono.inucar.feature.tryon

/**
 * The camera's current stream: every start of the running state opens a new [number], so frames
 * of an earlier stream are told apart; [startedAtNanos] is when it started (elapsed realtime).
 */
data class LabCameraStream(
    val number: Long = 0L,
    val running: Boolean = false,
    val startedAtNanos: Long = 0L,
) {
    fun update(phase: LiveCameraPhase, nowNanos: Long = 0L): LabCameraStream = when {
        phase == LiveCameraPhase.Running && running -> this
        phase == LiveCameraPhase.Running -> LabCameraStream(number + 1, true, nowNanos)
        else -> copy(running = false)
    }

    /** A capture older than the stream's start belongs to an earlier stream. */
    fun isOldCapture(timestampNanos: Long): Boolean = timestampNanos < startedAtNanos
}
