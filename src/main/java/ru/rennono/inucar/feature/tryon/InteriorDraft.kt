/*
 * Serializable draft with an optional source and mask zones by key; both default to empty.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class InteriorDraft(
    val source: String? = null,
    val zones: Map<String, MaskZone> = emptyMap(),
)
