/*
 * Pairs a SyncRecord with an optional MergeVersion, a pending flag, blob strings and an optional
 * JournalDeletion, serialized as one value.
 */
package ru.rennono.inucar.data.local

import kotlinx.serialization.Serializable
import ru.rennono.inucar.data.sync.MergeVersion
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class LocalEntry(
    val record: SyncRecord,
    val known: MergeVersion? = null,
    val pending: Boolean = false,
    val knownBlobs: List<String> = emptyList(),
    val journalDeletion: JournalDeletion? = null,
)
