/*
 * Serializable holder for an optional value; a missing key decodes as null rather than failing.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnRecognitionField(
    val value: String? = null,
)
