/*
 * Keeps a serializable archive of check records with two case-insensitive id sets: permanently
 * removed ids and ids whose delivery is being tracked. merge folds a server list into the local
 * records, remove drops one record, and awaitingRefresh, readyForDelivery and finishDeliveries
 * move tracked ids toward completion. The updating methods return a new copy instead of mutating,
 * and every id comparison uses lowercase.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CheckArchiveData(
    val records: List<CheckRecord> = emptyList(),
    val removed: Set<String> = emptySet(),
    val deliveryTracking: Set<String> = emptySet(),
) {
    fun merge(incoming: List<CheckRecord>): CheckArchiveData {
        // Removals combine stored ones with incoming records whose status is "deleted", so a
        // deletion from either side suppresses the id.
        val removedIds = removed.mapTo(mutableSetOf()) { it.lowercase() } + incoming
            .filter { it.status == "deleted" }
            .map { it.jobId.lowercase() }
        val merged = mutableMapOf<String, CheckRecord>()
        // For duplicate ids the first record wins, unless a later one is ready and the kept one is not
        for (record in records) {
            val key = record.jobId.lowercase()
            val existing = merged[key]
            if (existing == null || (record.ready && !existing.ready)) {
                merged[key] = record
            }
        }
        val awaitingPayment = deliveryTracking.mapTo(mutableSetOf()) { it.lowercase() }
        // Incoming records are walked in reverse, so for duplicate ids the earliest record that
        // passes the check is written last and wins.
        for (record in incoming.asReversed()) {
            val key = record.jobId.lowercase()
            if (key in removedIds) continue
            val existing = merged[key]
            // A server record replaces a local one only with the same target and purpose and only
            // if it never moves backwards; for example, local ready with incoming not ready is
            // rejected, as is local not pending with incoming pending.
            val serverRefreshesLocalCheck =
                existing == null ||
                    (
                        existing.target == record.target &&
                            existing.purpose == record.purpose &&
                            (!existing.ready || record.ready) &&
                            (existing.pending || !record.pending)
                    )
            if (!serverRefreshesLocalCheck) continue
            // A locally pending check that arrives ready starts delivery tracking for its id.
            if (record.ready && existing?.pending == true) {
                awaitingPayment += key
            }
            val deliveryStatus = existing?.notificationDelivery
            val incomingState =
                if (record.ready && deliveryStatus != null) {
                    record.copy(notificationDelivery = deliveryStatus)
                } else {
                    record
                }
            merged[key] = incomingState
        }
        return copy(
            records =
                merged
                    .filterKeys { it !in removedIds }
                    .values
                    .sortedByDescending {
                        // Records whose finish time checkedTime cannot resolve map to Instant.MAX
                        // and so sort first.
                        checkedTime(it.finishedAt) ?: Instant.MAX
                    },
            removed = removedIds,
            deliveryTracking =
                awaitingPayment - removedIds,
        )
    }

    /**
     * With permanently false the record goes, but a later merge can bring it back; tracking is
     * cleared either way.
     */
    fun remove(id: String, permanently: Boolean = true): CheckArchiveData =
        copy(
            records =
                records.filterNot { it.jobId.equals(id, ignoreCase = true) },
            removed =
                if (permanently) removed + id.lowercase() else removed,
            deliveryTracking =
                deliveryTracking - id.lowercase(),
        )

    fun awaitingRefresh(): List<CheckRecord> =
        records.filter {
            // Pending checks need a refresh, as do tracked ready ones still lacking a delivery
            // status.
            it.pending ||
                (
                    it.ready &&
                        it.jobId.lowercase() in deliveryTracking &&
                        it.notificationDelivery == null
                )
        }

    fun readyForDelivery(): List<CheckRecord> =
        records.filter {
            it.ready &&
                it.jobId.lowercase() in deliveryTracking &&
                it.notificationDelivery != null
        }

    /**
     * Only tracked ready records with a delivery status that accept approves leave tracking; the
     * records stay in the archive.
     */
    fun finishDeliveries(accept: (CheckRecord) -> Boolean): CheckArchiveData {
        val finished = readyForDelivery().filter(accept)
        return copy(
            deliveryTracking =
                deliveryTracking -
                    finished.map { it.jobId.lowercase() }.toSet(),
        )
    }

    /**
     * Returns the first ready record matching the id case-insensitively, or null.
     */
    fun readyReport(id: String): CheckRecord? =
        records.firstOrNull {
            it.ready && it.jobId.equals(id, ignoreCase = true)
        }
}
