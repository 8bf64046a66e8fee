package ru.rennono.inucar.data.local

fun LocalEntry.withJournalDeletion(previous: LocalEntry?): LocalEntry {
    // Only a deleted "journal" or "journal-…" record that replaces an entry with a stored record
    // gains a journal deletion.
    return if (
        record.deletedAt == null
        || (record.kind != "journal" && !record.kind.startsWith("journal-"))
        || previous == null
        || previous.record == null
    ) {
        this
    } else {
        // A previous record that was already deleted keeps its earlier journal deletion.
        copy(journalDeletion = if (previous.record.deleted) {
            previous.journalDeletion
        } else {
            JournalDeletion(previous.record, record.deletedAt)
        })
    }
}
