package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

/**
 * Persisted state for trial requests.
 *
 * [pending] holds pending submissions; [record] is the first stored status and [earlierRecords]
 * keeps the remaining stored statuses. Records may have a null account id.
 */
@Serializable
data class StudioTrialJournal(
    val pending: List<PendingStudioTrial> = emptyList(),
    val record: StudioTrialRecord? = null,
    val earlierRecords: List<StudioTrialRecord> = emptyList(),
) {
    /** First pending submission that belongs to the given account, if any. */
    fun pendingFor(accountId: String?): PendingStudioTrial? =
        pending.firstOrNull { it.accountId == accountId }

    /** Pending submission with the given key, if it still exists. */
    fun pendingWithKey(key: String): PendingStudioTrial? =
        pending.firstOrNull { it.key == key }

    /**
     * Status for the given account: the first stored record tagged for this account, otherwise
     * the first stored record without an account id.
     */
    fun recordFor(accountId: String?): StudioTrialRecord? {
        // [record] comes first, so it wins over [earlierRecords] when several records match the
        // same account.
        val records = listOfNotNull(record) + earlierRecords
        // An exact account match beats an untagged record. For a null accountId, both lookups find
        // the same first untagged record.
        return records.firstOrNull { it.accountId == accountId }
            ?: records.firstOrNull { it.accountId == null }
    }

    /** Replaces the stored records (first one becomes [record]), preserving pending submissions. */
    fun retainingRecords(records: List<StudioTrialRecord>): StudioTrialJournal =
        copy(record = records.firstOrNull(), earlierRecords = records.drop(1))

    /** All stored records except those tagged for [accountId]. */
    fun recordsExcept(accountId: String?): List<StudioTrialRecord> =
        (listOfNotNull(record) + earlierRecords).filter { it.accountId != accountId }
}
