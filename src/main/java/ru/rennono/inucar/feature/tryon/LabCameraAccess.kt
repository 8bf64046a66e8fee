/*
 * Enumerates six camera access states, from demo mode and no camera through to ready.
 */
package ru.rennono.inucar.feature.tryon

enum class LabCameraAccess {
    Demo,
    NoCamera,
    Denied,
    AwaitingPermission,
    Paused,
    Ready,
}
