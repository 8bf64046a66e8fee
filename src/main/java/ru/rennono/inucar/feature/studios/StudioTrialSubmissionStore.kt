/*
 * Keeps a JSON journal of pending studio trial submissions and accepted records in one file, with
 * every public method synchronized on the store instance. Callers get or create an account's
 * pending operation through prepare, send it, then pass the outcome to finish. finish either drops
 * the operation, records its acceptance, or requeues it with a retry time. Each change rereads the
 * file and writes a new journal through a synced temporary file that is then moved over the
 * target.
 */
package ru.rennono.inucar.feature.studios

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.SerializationException

class StudioTrialSubmissionStore(
    private val file: File,
    private val legacyRecord: () -> StudioTrialRecord? = { null },
) {
    @Synchronized
    fun read(): StudioTrialJournal {
        // With no file, the journal holds only what legacyRecord supplies. Nothing is written
        // here, so the lambda runs again on each read until a write creates the file.
        if (!file.exists()) return StudioTrialJournal(record = legacyRecord())
        return try {
            studiosJson.decodeFromString<StudioTrialJournal>(file.readText())
        } catch (error: SerializationException) {
            // Malformed JSON is raised as an IOException, so callers handle it like a disk
            // failure.
            throw IOException("Unreadable studio trial journal", error)
        }
    }

    // Persists the legacy record into the journal file when no journal exists yet.
    @Synchronized
    fun migrate(): StudioTrialJournal {
        val journal = read()
        // read never creates the file, so the check still tells whether a journal exists. Without
        // a legacy record there is nothing to persist.
        if (!file.exists() && journal.record != null) write(journal)
        return journal
    }

    @Synchronized
    fun prepare(accountId: String?, payload: StudioTrialPayload): PendingStudioTrial {
        val journal = read()
        // An existing pending operation for the account is returned unchanged, so repeated calls
        // reuse its key instead of queuing another.
        journal.pendingFor(accountId)?.let { return it }
        val operation = PendingStudioTrial(
            key = UUID.randomUUID().toString(),
            accountId = accountId,
            payload = payload,
        )
        // Persisted before it is returned, so a failed write leaves nothing to send.
        write(journal.copy(pending = journal.pending + operation))
        return operation
    }

    // Records the outcome only while the operation is still the account's pending
    // one and isCurrent holds; otherwise nothing is written and null is returned.
    @Synchronized
    fun finish(
        operation: PendingStudioTrial,
        failure: TrialFailure?,
        now: Long,
        isCurrent: () -> Boolean = { true },
    ): StudioTrialJournal? {
        val journal = read()
        // This is a data class equality check, so an operation whose retryAt or failure changed
        // since it was handed out no longer matches.
        if (!isCurrent() || journal.pendingFor(operation.accountId) != operation) return null
        val remaining = journal.pending.filterNot { it.key == operation.key }
        val updated = when (failure) {
            // On success, the new record for this account comes first, followed by the records
            // kept for other accounts.
            null -> journal.copy(pending = remaining)
                .retainingRecords(
                    listOf(StudioTrialRecord(operation.payload, now, operation.accountId)) +
                        journal.recordsExcept(operation.accountId),
                )
            // These failures are final: the operation is dropped with no record and no retry.
            TrialFailure.ContactRequired, TrialFailure.Rejected -> journal.copy(
                pending = remaining,
            )
            else -> {
                // Example: RateLimited at now = 1_000 gives retryAt = 601_000, and any other
                // failure here gives 31_000.
                val delay = if (failure == TrialFailure.RateLimited) 600_000L else 30_000L
                journal.copy(
                    pending = remaining + operation.copy(
                        retryAt = now + delay,
                        failure = failure,
                    ),
                )
            }
        }
        // Returns null when isCurrent turns false before the move, which leaves the old file in
        // place.
        return updated.takeIf { write(it, isCurrent) }
    }

    /** Drops the account's pending operations and records. */
    @Synchronized
    fun erase(accountId: String): StudioTrialJournal {
        val journal = read()
        val updated = journal
            .copy(pending = journal.pending.filterNot { it.accountId == accountId })
            .retainingRecords(journal.recordsExcept(accountId))
        write(updated)
        return updated
    }

    private fun write(
        journal: StudioTrialJournal,
        isCurrent: () -> Boolean = { true },
    ): Boolean {
        // The !! throws if the file has no parent directory.
        Files.createDirectories(file.parentFile!!.toPath())
        val temporary = File(file.parentFile, "${file.name}.new")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(
                    studiosJson.encodeToString(journal).encodeToByteArray(),
                )
                // Syncs the bytes to the device before the rename makes them the journal.
                output.fd.sync()
            }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        return try {
            // isCurrent is checked once more just before the move. If it is false, the move is
            // skipped and false is returned.
            isCurrent() && run {
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                true
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // file left by a skipped or failed move.
            temporary.delete()
        }
    }
}
