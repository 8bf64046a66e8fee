/*
 * Orders journal deletions by deletedAt timestamp, larger first, by swapping o2 and o1 in
 * compareValues.
 */
package ru.rennono.inucar.data.local

import kotlin.comparisons.compareValues

import ru.rennono.inucar.data.sync.timestamp

private class JournalDeletionDeletedAtDescending : Comparator<JournalDeletion> {
    override fun compare(o1: JournalDeletion, o2: JournalDeletion): Int {
        return compareValues(o2.deletedAt.timestamp(), o1.deletedAt.timestamp())
    }
}
