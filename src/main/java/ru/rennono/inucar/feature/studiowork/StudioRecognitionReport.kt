/*
 * Serializable recognition result: input source, status string, optional make and model, and
 * issues; omitted make, model, value or issues decode to their defaults.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
data class StudioRecognitionReport(
    val source: StudioRecognitionSource,
    val status: String,
    val fields: Fields,
    val issues: List<String> = emptyList(),
) {
    @Serializable
    data class Fields(
        val make: Field? = null,
        val model: Field? = null,
    )

    @Serializable
    data class Field(
        val value: String? = null,
    )
}
