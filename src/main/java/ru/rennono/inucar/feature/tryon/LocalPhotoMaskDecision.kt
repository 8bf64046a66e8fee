/*
 * The outcome of local mask selection: points to choose from, a selected vehicle mask, or none
 * available.
 */
package ru.rennono.inucar.feature.tryon

sealed interface LocalPhotoMaskDecision {
    data class Choose(val points: List<LocalMaskPoint>) : LocalPhotoMaskDecision
    data class Selected(val mask: LocalVehicleMask) : LocalPhotoMaskDecision
    data object Unavailable : LocalPhotoMaskDecision
}
