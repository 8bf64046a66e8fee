/*
 * Serializable holder for one kind string, required in input since it has no default.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnRecognitionEvidence(
    val kind: String,
)
