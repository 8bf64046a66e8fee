/*
 * Models a photo mask that is unavailable, still needs a choice among candidate points, or is
 * prepared.
 */
package ru.rennono.inucar.feature.tryon

sealed interface LabPhotoMask {
    data object Unavailable : LabPhotoMask
    data class Choose(val points: List<LocalMaskPoint>) : LabPhotoMask
    data class Ready(val prepared: PreparedTryOnPhotoMask) : LabPhotoMask
}
