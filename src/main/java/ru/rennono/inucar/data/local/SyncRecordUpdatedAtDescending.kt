/*
 * Sorts sync records by updatedAt timestamp, larger first. Swapping o2 and o1 in compareValues
 * reverses the natural ascending order.
 */
package ru.rennono.inucar.data.local

import kotlin.comparisons.compareValues

import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.data.sync.timestamp

internal class SyncRecordUpdatedAtDescending : Comparator<SyncRecord> {
    override fun compare(o1: SyncRecord, o2: SyncRecord): Int {
        return compareValues(o2.updatedAt.timestamp(), o1.updatedAt.timestamp())
    }
}
