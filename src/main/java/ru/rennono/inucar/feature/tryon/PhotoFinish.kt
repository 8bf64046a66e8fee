/*
 * Four Double finish values with value equality; no ranges are enforced.
 */
package ru.rennono.inucar.feature.tryon

internal data class PhotoFinish(
    val contrast: Double,
    val specular: Double,
    val power: Double,
    val flip: Double,
)
