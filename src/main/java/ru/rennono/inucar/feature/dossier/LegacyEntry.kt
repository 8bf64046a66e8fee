/*
 * Holds one label-value row; LegacyBlock lists these in its entries.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

/**
 * Detail defaults to null, so decoded input may omit it.
 */
@Serializable
data class LegacyEntry(
    val label: String,
    val value: String,
    val detail: String? = null,
)
