/*
 * Holds a serializable x/y pair, and valid() includes both bounds, so (1, 0) passes while (1.01,
 * 0) fails.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/** Метка/штрих — нормированная точка [0..1]. */
@Serializable
data class MarkPoint(val x: Float, val y: Float) {
    fun valid(): Boolean = x in 0f..1f && y in 0f..1f
}
