/*
 * Kotlinx-serializable public holder pairing an integer version with a list of paint records.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class LegacyPaintCatalog(
    val version: Int,
    val records: List<PaintRecord>
)
