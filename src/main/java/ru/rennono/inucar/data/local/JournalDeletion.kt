/*
 * Serializable entry pairing a deleted sync record with its deletion timestamp.
 */
package ru.rennono.inucar.data.local

import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlinx.serialization.Serializable

import ru.rennono.inucar.data.sync.SyncRecord

@Serializable
data class JournalDeletion(val record: SyncRecord, val deletedAt: String) {
    /**
     * Returns true until exactly 30 days past deletedAt; deletedAt must be ISO-8601 instant text,
     * or Instant.parse throws.
     */
    fun retainedAt(now: Instant): Boolean =
        now.isBefore(Instant.parse(deletedAt).plus(30, ChronoUnit.DAYS))
}
