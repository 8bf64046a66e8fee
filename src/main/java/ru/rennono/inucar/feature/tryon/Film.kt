/*
 * Describes one film entry that kotlinx.serialization can encode and decode, with five required
 * fields, optional colour, source and verification details, and computed title, display name and
 * tile path.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Every optional property defaults to null, so input lacking those keys still decodes.
 */
@Serializable
data class Film(
    val id: String,
    val brand: String,
    val code: String,
    val name: String,
    val finish: String,
    val hex: String? = null,
    val secondaryHex: String? = null,
    val tertiaryHex: String? = null,
    val collection: String? = null,
    val material: String? = null,
    val sourceLabel: String? = null,
    val colorAccuracy: String? = null,
    val nameRu: String? = null,
    val aliases: List<String>? = null,
    val isColoredPpf: Boolean? = null,
    val verification: String? = null,
    val sourceUrl: String? = null,
    val verifiedAt: String? = null,
    val notes: String? = null,
) {
    /**
     * Joins brand and code with one space, so brand "A" and code "12" give "A 12".
     */
    val title: String
        get() = "$brand $code"

    /** Russian name when set and not blank, else [name]. */
    val displayName: String
        get() = nameRu?.takeIf { it.isNotBlank() } ?: name

    /** Resource path of the film's tile image. */
    val tile: String
        get() = "FilmPhotos/Tiles/$id.webp"
}
