/*
 * Keeps the sync records of one account, or of the guest, in a single JSON file that is cached in
 * a state flow and replaced whole on every change. Reads go through snapshot(), which loads the
 * file under a mutex once and then serves the cached value. Most writes go through transaction():
 * it loads the file, applies a pure change on the default dispatcher, and publishes through
 * writeSnapshot by writing a temporary file, renaming it over the records file, registering
 * private originals and setting the state. Edits and tombstones stamp entries with nextTime and
 * mark them pending only when an account is present. Committed mutations signal on changes, and
 * syncMutex is taken around studio confirmation and contract purging.
 */
package ru.rennono.inucar.data.local

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.data.blobs.BlobStore
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.data.sync.kindFormat
import ru.rennono.inucar.data.sync.recordIdFormat
import ru.rennono.inucar.data.sync.timestamp
import ru.rennono.inucar.feature.handbook.PaintBook
import ru.rennono.inucar.feature.handbook.PaintSelection

class LocalRecords(root: File, val accountId: String?) {
    /**
     * The account id is lowercased before hashing, so ids that differ only in case share one
     * directory, and a null id selects the guest directory.
     */
    val directory = File(root, accountId?.lowercase()?.toByteArray()?.sha256()?.let { "account-$it" } ?: "guest")
    internal val recordsFile = File(directory, "records.json")
    /**
     * Stays null until the first load; after that load returns this value and never rereads the
     * file, so the file is only seen to change through writeSnapshot.
     */
    internal val state = MutableStateFlow<RecordsFile?>(null)
    private val mutex = Mutex()
    internal val syncMutex = Mutex()
    /**
     * tryEmit cannot suspend; while the single buffer slot is still full it fails, so a burst of
     * commits can reach collectors as fewer signals.
     */
    internal val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Emits once per distinct state value, because a StateFlow skips values equal to the current
     * one.
     */
    internal val snapshotUpdates: Flow<Unit> = state.map { }
    val blobs = BlobStore(File(directory, "blobs"))

    fun observe(kind: String): Flow<List<SyncRecord>> = observeMatching { it == kind }
    fun observeSection(section: String): Flow<List<SyncRecord>> = observeMatching(sectionFilter(section))

    private fun observeMatching(matches: (String) -> Boolean): Flow<List<SyncRecord>> = flow {
        // Without this call the state could still be null, and the projection would emit an empty
        // list before the file is read.
        snapshot() // materialize + register originals before projecting
        emitAll(state.map { file ->
            file?.let { activeRecords(it, matches) } ?: emptyList()
        }.distinctUntilChanged())
    }

    suspend fun list(kind: String): List<SyncRecord> = activeRecords(snapshot()) { it == kind }
    suspend fun section(section: String): List<SyncRecord> = activeRecords(snapshot(), sectionFilter(section))

    /**
     * For section s, kinds "s" and "s-a" match but "sa" does not; a section outside
     * RecordKinds.books fails require.
     */
    private fun sectionFilter(section: String): (String) -> Boolean {
        require(section in RecordKinds.books)
        return { it == section || it.startsWith("$section-") }
    }

    // Reads from one locked snapshot, so the projection cannot mix revisions.
    internal suspend fun policyReminderSource(): PolicyReminderSource {
        val file = snapshot()
        // A projection cached in the file takes precedence; otherwise it is derived from the
        // documents header of the same snapshot.
        return file.policyReminder ?: projectPolicyReminder(file)
    }

    internal fun projectPolicyReminder(file: RecordsFile): PolicyReminderSource {
        val key = "documents/${RecordKinds.headerId("documents")}"
        return PolicyReminderSource.from(file.entries[key]?.record)
    }
    /**
     * The id is lowercased to match stored keys, but the kind is used as given; a tombstone reads
     * as null.
     */
    suspend fun get(kind: String, id: String): SyncRecord? = snapshot().entries["$kind/${id.lowercase()}"]?.record?.takeUnless { it.deleted }

    suspend fun upsert(kind: String, id: String, payload: JsonObject, blobs: List<String> = emptyList()): SyncRecord =
        update(kind, id) { payload to blobs }

    suspend fun update(
        kind: String,
        id: String,
        transform: (current: SyncRecord?) -> Pair<JsonObject, List<String>>,
    ): SyncRecord = updateTogether(listOf(RecordEdit(kind, id, transform))).single()

    // One revision commits every supplied edit, or none. A tombstone with an expected record
    // applies only while that record is still current; otherwise nothing is committed.
    internal suspend fun updateTogether(
        edits: List<RecordEdit>,
        tombstones: List<RecordDeletion> = emptyList(),
        isCurrent: () -> Boolean = { true },
    ): List<SyncRecord> {
        val outputs = mutableListOf<SyncRecord>()
        var mutated = false
        // Returning the unchanged file makes transaction skip the write, so a failed tombstone
        // condition commits nothing, not even the edits.
        val changed = transaction(isCurrent) { file ->
            val conditionsHeld = tombstones.all { (kind, id, expected) ->
                expected == null || file.entries[checkedKey(kind, id)]?.record == expected
            }
            if (!conditionsHeld) return@transaction file
            val entries = file.entries.toMutableMap()
            // Edits run in list order against one map, so a later edit of the same key sees the
            // earlier edit's result as its current record.
            edits.forEach { outputs += applyEdit(entries, it) }
            tombstones.forEach { (kind, id, _) ->
                val key = checkedKey(kind, id)
                // A missing record or an existing tombstone is left as it is, so deleting twice
                // adds no second journal deletion.
                val current = entries[key] ?: return@forEach
                if (current.record.deleted) return@forEach
                // The tombstone keeps the previous entry as a journal deletion.
                val deletedAt = nextTime(current)
                // deletedAt serves as both timestamp arguments; known and knownBlobs carry over
                // from the replaced entry.
                entries[key] = LocalEntry(record = SyncRecord(kind, id.lowercase(), deletedAt, deletedAt), known = current.known, pending = accountId != null, knownBlobs = current.knownBlobs)
                    .withJournalDeletion(current)
            }
            // Edits that return the current record leave the map equal to the old one, so mutated
            // stays false and no change is signalled.
            file.copy(entries = entries).also { mutated = it != file }
        }
        // A false result means isCurrent failed, and callers then get no records even if edits
        // were supplied.
        if (!changed) return emptyList()
        if (mutated) changes.tryEmit(Unit)
        return outputs
    }

    private fun applyEdit(entries: MutableMap<String, LocalEntry>, edit: RecordEdit): SyncRecord {
        val (kind, id, transform) = edit
        val key = checkedKey(kind, id)
        val current = entries[key]
        // The transform sees null for both a missing and a deleted record, so it builds on a
        // tombstone as if nothing existed.
        val (payload, shas) = transform(current?.record?.takeUnless { it.deleted })
        require(shas.size <= 200 && shas.all(blobShaFormat::matches))
        // Sorting and de-duplicating the shas means an edit that only reorders or repeats
        // attachments compares equal below.
        val output = SyncRecord(kind, id.lowercase(), nextTime(current), payload = payload, blobs = shas.distinct().sorted())
        // When the content hash and blobs are unchanged the old record is returned, keeping its
        // timestamp and pending flag.
        if (current != null && !current.record.deleted &&
            current.record.version().hash == output.version().hash &&
            current.record.blobs == output.blobs
        ) return current.record
        entries[key] = LocalEntry(output, current?.known, accountId != null, current?.knownBlobs ?: emptyList())
        return output
    }

    // Merges the guest PaintBook selections into this account's PaintBook, keyed by the
    // remapped vehicle ids. Only selections for live vehicles that are not already present
    // are imported, and the guest attachments are installed locally before publication.
    internal suspend fun importGuestPaint(guest: LocalRecords, vehicleIds: Map<String, String>, isCurrent: () -> Boolean): Boolean {
        // The receiver must be an account store and the source the guest store.
        require(accountId != null && guest.accountId == null)
        if (!isCurrent()) return false
        val book = PaintBook.headerId
        // A guest without a paint header has nothing to import, which counts as success.
        val guestHeader = guest.get("paint", book) ?: return true
        val mapped = vehicleIds.mapKeys { (name, _) -> name.lowercase() }
        // Selections whose vehicle has no mapping are dropped; after remapping, the first
        // selection per target vehicle wins.
        val guestSelections = PaintBook.read(guestHeader.payload).mapNotNull { selection ->
            val target = mapped[selection.vehicleId.lowercase()] ?: return@mapNotNull null
            selection.copy(vehicleId = target.lowercase())
        }.distinctBy { it.vehicleId }
        if (guestSelections.isEmpty()) return isCurrent()
        // A selection is importable only when its vehicle has no selection here yet and a live
        // vehicle record with that id exists in this store.
        fun importable(file: RecordsFile, local: Set<String>): List<PaintSelection> = guestSelections.filter { selection ->
            if (selection.vehicleId in local) return@filter false
            val target = file.entries[checkedKey("vehicle", selection.vehicleId)] ?: return@filter false
            !target.record.deleted
        }
        // This check runs outside the lock to avoid copying attachments when nothing would be
        // added; the transaction repeats it because the file can change in between.
        val snapshot = snapshot()
        val preliminary = importable(
            snapshot,
            PaintBook.read(snapshot.entries[guestHeader.key]?.record?.takeUnless { it.deleted }?.payload).mapTo(mutableSetOf()) { it.vehicleId.lowercase() },
        )
        if (preliminary.isEmpty()) return isCurrent()
        // Guest bytes must be local before publication.
        guestHeader.attachmentShas().forEach { sha ->
            if (!isCurrent()) return false
            if (blobs.read(sha) == null) {
                val bytes = guest.blobs.read(sha) ?: throw java.io.IOException("Guest paint attachment is missing")
                if (!isCurrent()) return false
                blobs.install(sha, bytes)
            }
        }
        var mutated = false
        val changed = transaction(isCurrent) { file ->
            val current = file.entries[guestHeader.key]?.record?.takeUnless { it.deleted }
            val existing = PaintBook.read(current?.payload)
            val additions = importable(file, existing.mapTo(mutableSetOf()) { it.vehicleId.lowercase() })
            if (additions.isEmpty()) return@transaction file
            val entries = file.entries.toMutableMap()
            // A failing require inside the transform throws out of the transaction, so nothing is
            // written.
            applyEdit(entries, RecordEdit("paint", PaintBook.headerId) { _ ->
                val existingFiles = current?.attachments ?: emptyMap()
                // An attachment id already bound to different bytes aborts the import.
                require(guestHeader.attachments.all { (id, sha) -> existingFiles[id] == null || existingFiles[id] == sha })
                val selections = existing + additions
                val payload = PaintBook.payload(selections)
                val payloadMeta = (current?.payload?.get("meta") as? JsonObject).orEmpty()
                val meta = payload.getValue("meta") as JsonObject
                // On a key present in both, the freshly built meta wins over the current one.
                val mergedMeta = JsonObject(payloadMeta + meta)
                val references = existingFiles + guestHeader.attachments
                // Keys of the current payload other than meta and files are kept.
                val body = JsonObject((current?.payload.orEmpty() + mapOf("meta" to mergedMeta, "files" to fileReferences(references))))
                // The union of both records' attachment shas is de-duplicated and sorted by
                // applyEdit, where the 200-sha limit also applies.
                val protected = ((current?.attachmentShas().orEmpty()) + guestHeader.attachmentShas()).toList()
                body to protected
            })
            mutated = true
            file.copy(entries = entries)
        }
        if (changed && mutated) changes.tryEmit(Unit)
        return changed
    }

    internal suspend fun studioPreference(): StudioPreference = snapshot().studio

    // Applies the change in one revision.
    internal suspend fun updateStudioPreference(change: (StudioPreference) -> StudioPreference) =
        transaction { it.copy(studio = change(it.studio)) }

    // Holds the sync lock, so the change cannot interleave with a sync.
    internal suspend fun setConfirmedStudio(account: StudioAccount?, isCurrent: () -> Boolean = { true }) {
        // The sync lock is taken before the records mutex; purgeClientContracts takes them in the
        // same order.
        syncMutex.withLock {
            commitStudioPreference(account, isCurrent)
        }
    }

    // Switching the account to server storage drops the studio cursor in the same revision.
    internal suspend fun commitStudioPreference(account: StudioAccount?, isCurrent: () -> Boolean): Boolean =
        transaction(isCurrent) { state ->
            val turnedOn = account?.storage == "server" && state.studio.account?.storage != "server"
            // Every confirmation marks the wallet as confirmed, including a null account.
            val studio = state.studio.copy(account = account, walletConfirmed = true)
            state.copy(
                cursors = if (turnedOn) state.cursors - "studio" else state.cursors,
                studio = studio,
            )
        }

    // Snapshot entries whose retained local-delete intent has not yet aged out, newest first.
    internal suspend fun journalTrash(now: Instant = Instant.now()): List<JournalDeletion> =
        snapshot().entries.values.mapNotNull { it.journalDeletion?.takeIf { d -> d.retainedAt(now) } }
            .sortedByDescending { it.deletedAt }

    // Drops every contract record together with the blobs that only contracts reference.
    internal suspend fun purgeClientContracts() {
        syncMutex.withLock {
            require(accountId != null)
            mutex.withLock {
                val file = load()
                // Journal deletions inside contract entries go with them.
                val (contracts, others) = file.entries.values.partition { RecordKinds.isContract(it.record.kind) }
                if (contracts.isEmpty()) return
                val now = Instant.now()
                // Attachments of other records and of their retained journal deletions are kept
                // even if a contract also uses them.
                val retained = others.flatMapTo(mutableSetOf()) { entry ->
                    entry.record.attachmentShas() +
                        (entry.journalDeletion?.takeIf { it.retainedAt(now) }?.record?.attachmentShas() ?: emptyList())
                }
                (contracts.flatMap { it.record.attachmentShas() + it.knownBlobs }.toSet() - retained).forEach { blobs.remove(it) }
                // Observers see the purge through state; changes is not signalled here.
                writeSnapshot(file.copy(entries = file.entries.filterValues { !RecordKinds.isContract(it.record.kind) }))
            }
        }
    }

    suspend fun delete(kind: String, id: String) {
        // No expected record is given, so the tombstone applies whatever the current content is.
        updateTogether(emptyList(), listOf(RecordDeletion(kind, id)))
    }

    suspend fun saveItem(kindPrefix: String, key: String, id: String, item: JsonObject, files: Map<String, String> = emptyMap()): SyncRecord {
        val itemId = (item["id"] as? JsonPrimitive)?.contentOrNull
        // An id inside the item must equal the record id ignoring case; a missing one is filled in
        // from the id.
        require(itemId == null || id.equals(itemId, ignoreCase = true))
        val kind = RecordKinds.item(kindPrefix, key)
        val payload = JsonObject(mapOf("key" to JsonPrimitive(key), "item" to JsonObject(item + ("id" to JsonPrimitive(itemId ?: id))), "files" to fileReferences(files)))
        val blobs = files.values.distinct()
        // Contract attachments are protected before the record is written.
        if (RecordKinds.isContract(kind)) this.blobs.protectExisting(blobs)
        return upsert(kind, id, payload, blobs)
    }

    suspend fun saveHeader(kind: String, meta: JsonObject, files: Map<String, String> = emptyMap()): SyncRecord {
        val id = RecordKinds.headerId(kind)
        // updatedAt is removed from the meta, so a header that differs only in it compares equal
        // to the stored one.
        val payload = JsonObject(mapOf("meta" to JsonObject(meta - "updatedAt"), "files" to fileReferences(files)))
        return upsert(kind, id, payload, files.values.distinct())
    }

    fun newId(): String = UUID.randomUUID().toString()

    internal suspend fun snapshot(): RecordsFile = mutex.withLock { load() }

    internal suspend fun transaction(change: (RecordsFile) -> RecordsFile) {
        transaction({ true }, change)
    }

    // `isCurrent` is checked before loading and again before publishing, so a stale caller
    // writes nothing. The change itself runs on the default dispatcher.
    internal suspend fun transaction(isCurrent: () -> Boolean, change: (RecordsFile) -> RecordsFile): Boolean = mutex.withLock {
        if (!isCurrent()) return@withLock false
        val current = load()
        val updated = withContext(Dispatchers.Default) { change(current) }
        // An equal result writes nothing; the return value still reports whether the caller is
        // current.
        if (updated == current) return@withLock isCurrent()
        writeSnapshot(updated, isCurrent)
    }

    // Runs as NonCancellable, so a write that has started is finished and published together.
    private suspend fun writeSnapshot(updated: RecordsFile, isCurrent: () -> Boolean = { true }): Boolean =
        withContext(Dispatchers.IO + NonCancellable) {
            // This is the second currency check, made after the change has run and before anything
            // touches the disk.
            if (!isCurrent()) return@withContext false
            recordsFile.parentFile?.mkdirs()
            val temporary = File(recordsFile.path + ".tmp")
            temporary.writeText(apiJson.encodeToString(RecordsFile.serializer(), updated))
            // The state is set only after the rename succeeds, so a failed write leaves the cached
            // and stored files alike.
            if (!temporary.renameTo(recordsFile)) throw IOException("Could not replace the records file")
            registerPrivateOriginals(updated)
            state.value = updated
            true
        }

    private suspend fun load(): RecordsFile {
        state.value?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            // A missing file yields an empty RecordsFile, which is cached but not written until
            // the first change.
            if (recordsFile.exists()) {
                apiJson.decodeFromString(RecordsFile.serializer(), recordsFile.readText())
            } else RecordsFile()
        }
        registerPrivateOriginals(loaded)
        state.value = loaded
        return loaded
    }

    // Registers the attachments of live records whose kind keeps private originals.
    internal fun registerPrivateOriginals(file: RecordsFile) {
        // Tombstones are excluded, so the attachments of deleted records are not registered.
        blobs.registerPrivate(
            file.entries.values.asSequence()
                .map(LocalEntry::record)
                .filter { !it.deleted && RecordKinds.hasPrivateOriginals(it.kind) }
                .flatMap { it.attachmentShas().asSequence() }
                .toSet(),
        )
    }

    /**
     * Records are ordered newest first by their updatedAt value, and tombstones are excluded.
     */
    internal fun activeRecords(file: RecordsFile, matches: (String) -> Boolean): List<SyncRecord> =
        file.entries.values.asSequence()
            .map { it.record }
            .filter { !it.deleted && matches(it.kind) }
            .sortedByDescending { it.updatedAt }.toList()

    private fun checkedKey(kind: String, id: String): String {
        // The kind must match the format and be supported; the id is checked after lowercasing, so
        // mixed-case ids are accepted.
        require(kindFormat.matches(kind) && RecordKinds.supports(kind))
        require(recordIdFormat.matches(id.lowercase()))
        return "$kind/${id.lowercase()}"
    }

    private fun nextTime(current: LocalEntry?): String {
        val minimum = current?.record?.updatedAt?.timestamp() ?: 0L
        // Timestamps strictly increase per record: if the stored updatedAt is 1000 ms and the
        // clock reads 900 ms, the result is 1001 ms.
        return Instant.ofEpochMilli(maxOf(System.currentTimeMillis(), minimum + 1L)).toString()
    }

    private fun fileReferences(files: Map<String, String>): JsonObject = JsonObject(
        files.mapValues { (name, sha) ->
            require(Regex("[a-zA-Z0-9_-][a-zA-Z0-9_.-]{0,127}").matches(name) && !name.contains(".."))
            require(blobShaFormat.matches(sha))
            JsonPrimitive(sha)
        },
    )
}
