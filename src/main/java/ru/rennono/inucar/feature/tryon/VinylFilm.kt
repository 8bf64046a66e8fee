/*
 * Serializable catalog record for one vinyl film, optionally carrying a preview and provenance.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required; the six optional ones default to null, so decoding
 * accepts input that omits them.
 */
@Serializable
public data class VinylFilm(
    /** Id в каталоге. */
    val id: String,
    /** Отображаемое имя. */
    val name: String,
    val manufacturer: String,
    /** Артикул/код. */
    val officialSku: String,
    val series: String? = null,
    val finish: String? = null,
    val effect: String? = null,
    val polymer: String? = null,
    val preview: VinylPreview? = null,
    val provenance: VinylProvenance? = null,
)
