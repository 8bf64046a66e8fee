/*
 * Three load states for paint records; only Ready carries the records list.
 */
package ru.rennono.inucar.feature.handbook

sealed interface PaintLoad {
    data object Loading : PaintLoad
    data object Unavailable : PaintLoad
    data class Ready(val records: List<PaintRecord>) : PaintLoad
}
