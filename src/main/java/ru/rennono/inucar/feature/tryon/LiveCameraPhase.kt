/*
 * Enumerates the phases of a live camera session, from idle through running to denial or failure.
 */
package ru.rennono.inucar.feature.tryon

enum class LiveCameraPhase {
    Idle,
    Starting,
    Running,
    Interrupted,
    Denied,
    Unavailable,
    Failed,
}
