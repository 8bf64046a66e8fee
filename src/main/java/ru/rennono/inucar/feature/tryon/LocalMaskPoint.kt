/*
 * A mask point whose isInside is true only when both x and y lie in [0, 1).
 */
package ru.rennono.inucar.feature.tryon

data class LocalMaskPoint(
    val x: Float,
    val y: Float,
) {
    val isInside: Boolean
        get() = x >= 0f && x < 1f && y >= 0f && y < 1f
}
