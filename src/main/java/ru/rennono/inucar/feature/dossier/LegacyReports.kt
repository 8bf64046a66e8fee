/*
 * Serializable wrapper for a list of reports, with status defaulting to "ok".
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class LegacyReports(
    val status: String = "ok",
    val reports: List<LegacyReport>,
)
