/*
 * Serializable stitching choice: a thread color that defaults to in-tone, and an optional diamond
 * pattern.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

@Serializable
data class InteriorStitch(
    val color: InteriorThread = InteriorThread.InTone,
    val diamond: Boolean = false,
)
