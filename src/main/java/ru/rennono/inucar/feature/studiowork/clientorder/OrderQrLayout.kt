/*
 * Immutable holder of pitch, left and top; a data class gives equality and copy.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

data class OrderQrLayout(
    val pitch: Int,
    val left: Int,
    val top: Int,
)
