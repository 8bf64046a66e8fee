/*
 * Serializable preset pairing a Russian label and description with a TryOnLook selection.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class LookPreset(
    val id: String,
    val labelRu: String,
    val descriptionRu: String,
    val selection: TryOnLook,
)
