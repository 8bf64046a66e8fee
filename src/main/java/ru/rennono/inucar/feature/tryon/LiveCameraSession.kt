/*
 * Holds the live camera phase with a generation counter: start and pause return a new session with
 * the generation raised by one when they change phase, and update applies a reported phase only
 * under the current generation.
 */
package ru.rennono.inucar.feature.tryon

internal data class LiveCameraSession(
    val phase: LiveCameraPhase = LiveCameraPhase.Idle,
    val generation: Long = 0,
) {
    fun start(): LiveCameraSession = when (phase) {
        LiveCameraPhase.Starting,
        LiveCameraPhase.Running,
        -> this
        else -> LiveCameraSession(LiveCameraPhase.Starting, generation + 1)
    }

    fun pause(): LiveCameraSession = when (phase) {
        LiveCameraPhase.Starting,
        LiveCameraPhase.Running,
        LiveCameraPhase.Interrupted,
        -> LiveCameraSession(LiveCameraPhase.Interrupted, generation + 1)
        else -> this
    }

    fun update(
        token: Long,
        next: LiveCameraPhase,
    ): LiveCameraSession {
        // Reports carrying an older token, or arriving in any other phase, are ignored.
        if (generation != token || phase !in setOf(
                LiveCameraPhase.Starting,
                LiveCameraPhase.Running,
                LiveCameraPhase.Interrupted,
            )
        ) {
            return this
        }
        return copy(phase = next)
    }
}
