/*
 * Serializable titled group of blocks with an optional check item; entryCount sums the entries
 * over all blocks.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class LegacySection(val title: String, val blocks: List<LegacyBlock>, val openCheck: CheckItem? = null) {
    val entryCount: Int get() = blocks.sumOf { it.entries.size }
}
