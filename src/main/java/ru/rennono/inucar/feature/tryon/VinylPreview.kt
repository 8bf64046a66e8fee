package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * A missing hex field decodes as null, so hex is optional.
 */
@Serializable
public data class VinylPreview(
    /** Hex-цвет для рисования превью. */
    val hex: String? = null,
)
