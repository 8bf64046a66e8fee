/*
 * Each PapersVisitKey is compared on all six fields, so a change in any of them yields a separate
 * cached visit.
 */
package ru.rennono.inucar.feature.papers.documents

import ru.rennono.inucar.data.local.LocalRecords

internal data class PapersVisitKey(
    val id: String,
    val generation: String?,
    val records: LocalRecords,
    val vehicleId: String?,
    val ordersOnly: Boolean,
    val policyReminder: Boolean
)
