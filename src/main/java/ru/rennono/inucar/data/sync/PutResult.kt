/*
 * Serializable put outcome: applied flag, record, and missingBlobs defaulting to empty.
 */
package ru.rennono.inucar.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class PutResult(
    val applied: Boolean,
    val record: SyncRecord,
    val missingBlobs: List<String> = emptyList(),
)
