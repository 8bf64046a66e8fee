/*
 * Kotlinx-serializable, module-internal holder pairing an integer version with a list of legacy
 * paint selections.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
internal data class LegacyPaintArchive(
    val version: Int,
    val selections: List<LegacyPaintSelection>
)
