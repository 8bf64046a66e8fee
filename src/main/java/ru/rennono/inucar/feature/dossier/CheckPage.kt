/*
 * Serializable page of check records, with an optional cursor for fetching the next page.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class CheckPage(
    val checks: List<CheckRecord>,
    val nextCursor: String? = null,
)
