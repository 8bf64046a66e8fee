/*
 * Reconciles the local record store with a remote SyncTransport while holding local.syncMutex. A
 * run first pulls remote pages from a stored cursor, merging each accepted row into the local
 * entries and fetching any blobs that are not yet present. It then walks every local entry in
 * scope: settled ones only get their blobs downloaded, and pending ones are put to the server,
 * their blobs uploaded and the reply stored. The allowed callback is checked between network and
 * storage steps, and a false result stops the run quietly. Studio and personal records are synced
 * as separate scopes, each with its own cursor.
 */
package ru.rennono.inucar.data.sync

import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import ru.rennono.inucar.data.StudioStatus
import ru.rennono.inucar.data.local.LocalEntry
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.withJournalDeletion

/**
 * Reconciles local records and their blobs with a [SyncTransport].
 */
class AccountSyncEngine(
    private val local: LocalRecords,
    private val uploadPersonalBlob: (suspend (String, Boolean) -> Boolean)? = null,
) {
    /**
     * Same as confirmAndFlushStudio without re-reading the studio status, so only the already
     * stored preference decides whether studio records are pushed.
     */
    suspend fun flushStudio(transport: SyncTransport, allowed: () -> Boolean = { true }): Boolean =
        confirmAndFlushStudio(transport, null, allowed)

    /**
     * Returns false when not allowed, when the transport belongs to another account, when
     * readStudio gives anything but Available, when committing that account fails, or when storage
     * is not "server". Otherwise it runs a studio-only sync.
     */
    suspend fun confirmAndFlushStudio(
        transport: SyncTransport,
        readStudio: (suspend () -> StudioStatus?)?,
        allowed: () -> Boolean = { true },
    ): Boolean = local.syncMutex.withLock {
        if (!allowed() || !ownsTransport(transport)) return@withLock false
        if (readStudio != null) {
            val status = readStudio() as? StudioStatus.Available ?: return@withLock false
            if (!local.commitStudioPreference(status.account, allowed)) return@withLock false
        }
        // Only server storage may push studio records. Any other storage, or no account, ends the
        // flush without contacting the transport.
        if (local.studioPreference().account?.storage != "server") return@withLock false
        syncLocked(transport, studioOnly = true, allowed = allowed)
        val state = local.snapshot()
        // syncLocked reports nothing when it stops early, so success is recomputed from a fresh
        // snapshot: the storage is still "server" and no studio entry is left pending.
        allowed() && state.studio.account?.storage == "server" &&
            state.entries.values.none { it.pending && RecordKinds.isStudio(it.record.kind) }
    }

    /**
     * A studio-only sync fails with IllegalStateException when the wallet is confirmed or an
     * account is chosen but its storage is not "server". With neither of these, it proceeds.
     */
    suspend fun sync(
        transport: SyncTransport,
        studioOnly: Boolean = false,
        allowed: () -> Boolean = { true },
    ) = local.syncMutex.withLock {
        if (!allowed() || !ownsTransport(transport)) return@withLock
        if (studioOnly) {
            val preference = local.studioPreference()
            if ((preference.walletConfirmed || preference.account != null) &&
                preference.account?.storage != "server"
            ) error("Studio server storage is not confirmed")
        }
        syncLocked(transport, studioOnly, allowed)
    }

    /**
     * The account ids are compared without regard to case. A transport with a null accountId
     * counts as owned by any store.
     */
    private fun ownsTransport(transport: SyncTransport) = transport.accountId?.equals(local.accountId, true) ?: true

    private suspend fun syncLocked(
        transport: SyncTransport,
        studioOnly: Boolean,
        allowed: () -> Boolean,
    ) {
        val cursorKey = if (studioOnly) "studio" else "personal"
        val state = local.snapshot()
        // The contract migration applies only to personal syncs whose marker is not "1". A store
        // that already has a personal cursor is legacy and gets a separate full contract pass. A
        // store without one reads contracts from "0" anyway, so its first pull can mark the
        // migration done.
        val needsContracts = !studioOnly && state.cursors[CONTRACTS_MIGRATION] != CONTRACTS_MIGRATION_VERSION
        val legacyContractsHistory = needsContracts && state.cursors[cursorKey] != null
        val migrateContracts = needsContracts && !legacyContractsHistory
        // Holds blob hashes already attempted in this run, shared by the pulls and the push loop,
        // so each blob is requested at most once per run.
        val downloaded = linkedSetOf<String>()
        // Pull the scope's own cursor first; a legacy store leaves contracts to the history pass below.
        if (!pull(allowed, transport, downloaded, migrateContracts, cursorKey, cursorKey) {
                it.belongs(studioOnly) && (!legacyContractsHistory || !RecordKinds.isContract(it.kind))
            }) return
        // A legacy store reads the complete contract history once, under its own cursor.
        if (legacyContractsHistory &&
            !pull(allowed, transport, downloaded, false, cursorKey, CONTRACTS_HISTORY) { RecordKinds.isContract(it.kind) }
        ) return
        // A single instant is used, so every entry's journal retention is judged against the same
        // time.
        val journalNow = Instant.now()
        // The snapshot is taken after the pulls, so entries merged from the server are walked too.
        val localSnapshot = local.snapshot().entries.values
        for (entry in localSnapshot) {
            currentCoroutineContext().ensureActive()
            if (!allowed()) return
            val record = entry.record
            if (!record.belongs(studioOnly)) continue
            // A retained journal deletion keeps the originals of its deleted record available.
            entry.journalDeletion?.takeIf { it.retainedAt(journalNow) }?.let { download(allowed, downloaded, transport, it.record) }
            if (!entry.pending) {
                if (!record.deleted) download(allowed, downloaded, transport, record)
                continue
            }
            // Deleted records are sent without blobs. Only hashes the entry has not yet recorded
            // as known are uploaded first. For example, attachments {a,b} with knownBlobs [a]
            // upload only b.
            val knownBlobs = if (record.deleted) emptySet() else record.attachmentShas()
            for (blob in knownBlobs - entry.knownBlobs.toSet()) upload(allowed, studioOnly, transport, blob, false)
            if (!allowed()) return
            val uploaded = transport.put(record.copy(blobs = knownBlobs.sorted()))
            if (!allowed()) return
            val remote = uploaded.record.validate()
            if (remote.key != record.key) throw SerializationException("Wrong sync record returned")
            var adoptionIncomplete = false
            // Blobs the server reports missing after the put are uploaded again with
            // fallback=true. Any failure is remembered for the transaction below.
            for (blob in knownBlobs intersect uploaded.missingBlobs.toSet()) {
                if (!upload(allowed, studioOnly, transport, blob, true)) adoptionIncomplete = true
            }
            if (!local.transaction(allowed) { state ->
                    val current = state.entries[record.key]
                    // A newer local edit may have happened while this network request was in flight.
                    // Do not acknowledge or overwrite it with the stale pre-edit version.
                    if (current != entry) return@transaction state
                    // An applied put adopts the server's record. A rejected one is merged like a
                    // conflicting remote version.
                    var toStore = if (uploaded.applied) remote.settled(entry) else entry.mergeRemote(remote, fromPut = true)
                    // A failed fallback upload keeps the entry pending.
                    if (adoptionIncomplete && toStore.record.version().hash == record.version().hash &&
                        !toStore.record.deleted && toStore.record.attachmentShas() == knownBlobs
                    ) {
                        toStore = toStore.copy(pending = true)
                    }
                    // A still-pending edit is moved just past the server's timestamp.
                    else if (
                        toStore.pending &&
                        remote.updatedAt.timestamp() >= record.updatedAt.timestamp()
                    ) {
                        // Example: server updatedAt 1000 ms and local 900 ms give 1001 ms, so the
                        // next put is newer than the server. deletedAt follows updatedAt only for
                        // deletions.
                        val bumped = Instant.ofEpochMilli(remote.updatedAt.timestamp() + 1)
                            .toString()
                        toStore = toStore.copy(
                            record = toStore.record.copy(
                            updatedAt = bumped,
                            deletedAt = if (toStore.record.deleted) bumped else null,
                        ))
                    }
                    state.copy(entries = state.entries + (record.key to toStore))
                }
            ) return
            // When the server rejected the put and kept a live record, that record's blobs are
            // fetched so it can be shown.
            if (!remote.deleted && !uploaded.applied) download(allowed, downloaded, transport, remote)
        }
    }

    /**
     * Returns whether the blob was handed off. Personal blobs go through uploadPersonalBlob when
     * it is set, and its result is returned as is. Otherwise a blob missing from local storage
     * gives false.
     */
    private suspend fun upload(
        allowed: () -> Boolean,
        studioOnly: Boolean,
        transport: SyncTransport,
        blob: String,
        fallback: Boolean,
    ): Boolean {
        if (!allowed()) return false
        if (!studioOnly) uploadPersonalBlob?.let { return it(blob, fallback) }
        val bytes = local.blobs.read(blob) ?: return false
        if (!allowed()) return false
        transport.upload(blob, bytes)
        return true
    }

    /**
     * For kinds with private originals, protectExisting runs on the record's blobs before any
     * download. A null download leaves the blob absent, and since it is already in downloaded, it
     * is not retried in this run.
     */
    private suspend fun download(
        allowed: () -> Boolean,
        downloaded: MutableSet<String>,
        transport: SyncTransport,
        record: SyncRecord,
    ) {
        val blobs = record.attachmentShas()
        if (RecordKinds.hasPrivateOriginals(record.kind)) {
            if (!allowed()) return
            // Protect private originals already present before fetching the rest.
            local.blobs.protectExisting(blobs)
        }
        for (blob in blobs) {
            currentCoroutineContext().ensureActive()
            if (!allowed()) return
            if (downloaded.add(blob) && !local.blobs.contains(blob)) {
                if (!allowed()) return
                val bytes = transport.download(blob)
                if (!allowed()) return
                if (bytes != null) local.blobs.install(blob, bytes)
            }
        }
    }

    /**
     * Pages from the cursor stored under pageKey, or "0" when there is none. Returns true after
     * the last page, and false when disallowed or when a transaction fails.
     */
    private suspend fun pull(
        allowed: () -> Boolean,
        transport: SyncTransport,
        downloaded: MutableSet<String>,
        migrateContracts: Boolean,
        cursorKey: String,
        pageKey: String,
        accepts: (SyncRecord) -> Boolean,
    ): Boolean {
        var cursor = local.snapshot().cursors[pageKey] ?: "0"
        while (true) {
            if (!allowed()) return false
            val page = transport.page(cursor)
            if (!allowed()) return false
            page.validate(cursor)
            // The filter runs before validation, so rejected rows are never validated.
            val records = page.items.filter(accepts).map { it.validate() }
            val currentEntries = local.snapshot().entries
            for (remote in records) {
                if (!remote.deleted) {
                    // This pre-merge uses the snapshot taken before the transaction. Blobs are
                    // fetched only when the remote record would be adopted unchanged.
                    val stored = currentEntries[remote.key].mergeRemote(remote, fromPut = false)
                    if (stored.record == remote) download(allowed, downloaded, transport, remote)
                }
            }
            // Every page is persisted, even one without matching rows, so its cursor advances.
            if (!local.transaction(allowed) { state ->
                    val entries = state.entries.toMutableMap()
                    for (remote in records) {
                        // The transaction merges again against the current state, because entries
                        // may have changed during the downloads.
                        entries[remote.key] = entries[remote.key].mergeRemote(remote, fromPut = false)
                    }
                    val cursors = state.cursors + (pageKey to page.nextSince)
                    // The history cursor is kept between pages so an interrupted pass resumes.
                    // Only the final history page ends it.
                    val afterLegacyContractHistory = pageKey == CONTRACTS_HISTORY && !page.hasMore
                    state.copy(
                        // The contracts migration is marked done in the same transaction that stores the cursor.
                        cursors = when {
                            // For a fresh store, every regular page stores the migration marker
                            // and drops any history cursor.
                            migrateContracts && pageKey == cursorKey -> (cursors - CONTRACTS_HISTORY) + (CONTRACTS_MIGRATION to CONTRACTS_MIGRATION_VERSION)
                            afterLegacyContractHistory -> (cursors - CONTRACTS_HISTORY) + (CONTRACTS_MIGRATION to CONTRACTS_MIGRATION_VERSION)
                            else -> cursors
                        },
                        entries = entries,
                    )
                }
            ) return false
            cursor = page.nextSince
            if (!page.hasMore) return true
        }
    }

    /**
     * A record belongs to the scope when its kind is supported and its studio flag matches
     * studioOnly.
     */
    private fun SyncRecord.belongs(studioOnly: Boolean) = RecordKinds.supports(kind) && RecordKinds.isStudio(kind) == studioOnly

    /**
     * A missing entry is passed as null versions. The known version counts only for settled
     * entries, or for pending ones whose blobs match knownBlobs. A deletion time is passed only
     * for a pending local deletion.
     */
    private fun LocalEntry?.mergeRemote(remote: SyncRecord, fromPut: Boolean): LocalEntry {
        val local = this?.record?.version()
        val localBlobs = this?.record?.attachmentShas() ?: emptySet()
        val known = this?.takeIf { !it.pending || localBlobs == it.knownBlobs.toSet() }?.known
        val decision = merge(
            local?.takeIf { !it.deleted },
            known,
            local?.takeIf { it.deleted && this?.pending == true }?.time,
            remote.version(),
        )
        return when (decision) {
            // Throws if merge keeps local for a record with no local entry.
            MergeDecision.KeepLocal -> checkNotNull(this)
            // A pending edit with unchanged hashes merges the remote blobs into its known blobs
            // and stays pending; differing hashes keep whichever side is newer.
            MergeDecision.Same -> if (this != null && this.pending && !remote.deleted) {
                if (localBlobs != remote.attachmentShas()) {
                    // Example: local time 2000 against remote updatedAt 1500 keeps the local
                    // entry. Remote updatedAt 2500 adopts the remote record.
                    if (checkNotNull(local).time >= remote.updatedAt.timestamp()) this else remote.settled(this)
                } else if (fromPut || localBlobs.isEmpty()) {
                    remote.settled(this)
                } else {
                    this.copy(knownBlobs = (this.knownBlobs + remote.blobs).distinct().sorted())
                }
            } else {
                remote.settled(this)
            }
            MergeDecision.ApplyRemote, MergeDecision.DeleteLocal -> remote.settled(this)
        }
    }

    /**
     * The new entry treats the record's own version and blobs as known. A deleted contract also
     * keeps the previous record's blobs and knownBlobs, then takes over the journal deletion from
     * previous.
     */
    private fun SyncRecord.settled(previous: LocalEntry?): LocalEntry {
        val blobs = if (deleted && RecordKinds.isContract(kind)) {
            attachmentShas() + previous?.record?.attachmentShas().orEmpty() + previous?.knownBlobs.orEmpty()
        } else {
            attachmentShas()
        }
        return LocalEntry(
            record = this,
            known = version(),
            knownBlobs = blobs.sorted(),
        ).withJournalDeletion(previous)
    }

    // Structural checks only; the returned record has a lowercase id.
    private fun SyncRecord.validate(): SyncRecord {
        // Checks the kind and lowercased id formats, and requires a payload unless the record is
        // deleted.
        if (!(kindFormat.matches(kind) && recordIdFormat.matches(id.lowercase()) && (deleted || payload != null))) {
            throw SerializationException("Invalid sync record")
        }
        // The results are discarded. These calls only run the timestamp conversion on both fields
        // before the record is accepted.
        updatedAt.timestamp()
        deletedAt?.timestamp()
        return copy(id = id.lowercase())
    }

    /**
     * Cursor-map keys for the migration marker and the history cursor. The value "1" marks the
     * migration as done.
     */
    private companion object {
        const val CONTRACTS_MIGRATION = "contractsMigration"
        const val CONTRACTS_HISTORY = "contractsHistory"
        const val CONTRACTS_MIGRATION_VERSION = "1"
    }
}
