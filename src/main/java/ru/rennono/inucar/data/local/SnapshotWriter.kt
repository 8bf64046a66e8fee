/*
 * Writes a records snapshot with its policy reminder recomputed, unless isCurrent reports that the
 * snapshot is out of date.
 */
package ru.rennono.inucar.data.local

import ru.rennono.inucar.data.apiJson

private class SnapshotWriter(
    private val snapshot: RecordsFile,
    private val records: LocalRecords,
    private val isCurrent: () -> Boolean,
) {
    suspend operator fun invoke(): Boolean {
        val prepared = snapshot.copy(
            policyReminder = records.projectPolicyReminder(snapshot),
        )
        val bytes = apiJson.encodeToString(RecordsFile.serializer(), prepared).toByteArray()
        // Checked after encoding so that a superseded snapshot is dropped before any side effect,
        // and false is returned.
        if (!isCurrent()) {
            return false
        }
        records.registerPrivateOriginals(prepared)
        records.recordsFile.writeAtomically(bytes)
        records.state.value = prepared
        return true
    }
}
