/*
 * Persists a RepairDraft supplied by the caller instead of reading a state holder, passing it with
 * the mutex, row, kind, vehicle, books, id and state holders to technicalRepairEditorPersist.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

private suspend fun technicalRepairSaveSubmitted(
    submitted: RepairDraft,
    writes: Mutex,
    row: BookRow,
    kind: RepairKind,
    vehicleId: String,
    books: ServiceBooks,
    id: String,
    saved: MutableState<Boolean>,
    baseline: MutableState<RepairDraft>,
) {
    technicalRepairEditorPersist(
        writes,
        row,
        kind,
        vehicleId,
        books,
        id,
        saved,
        baseline,
        submitted,
    )
}
