/*
 * Serializable group of paint records from one manufacturer and source; a missing market or scope
 * decodes as null.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
public data class PaintGroup(
    val id: String,
    val manufacturer: String,
    val source: String,
    val market: String? = null,
    val scope: String? = null,
    val records: List<PaintItem>,
)
