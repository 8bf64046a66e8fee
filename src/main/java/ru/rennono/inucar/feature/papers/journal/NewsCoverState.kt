/*
 * Cover load state; equals compares the byte array in Ready by reference.
 */
package ru.rennono.inucar.feature.papers.journal

sealed interface NewsCoverState {
    data object Loading : NewsCoverState
    data object Missing : NewsCoverState
    data class Ready(val bytes: ByteArray) : NewsCoverState
}
