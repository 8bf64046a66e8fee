/*
 * Kotlinx-serializable data holder pairing a version and checkedAt string with region and
 * manufacturer lists.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class WmiBook(
    val version: Int,
    val checkedAt: String,
    val regions: List<WmiRegion>,
    val manufacturers: List<WmiEntry>,
)
