/*
 * Bundles an optional current check record, two status flags and a history list.
 */
package ru.rennono.inucar.feature.dossier

data class CheckScreenRecords(
    val current: CheckRecord?,
    val active: Boolean,
    val recentFailure: Boolean,
    val history: List<CheckRecord>
)
