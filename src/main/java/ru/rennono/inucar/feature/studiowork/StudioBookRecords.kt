/*
 * Keeps a studio book as per-chunk sync records in LocalRecords and imports a legacy single-file
 * book into them. Every public method except isCurrentRevision and the blob pass-throughs first
 * runs migrate. Under a mutex, migrate splits the legacy book, copies its attachments into the
 * blob store, adds only the keys not yet present and then writes a marker file. Reads project the
 * studio entries back into a StudioBookFile. Edits and restores write inside local.transaction or
 * commitStudioSnapshot and mark the changed records pending. The isCurrent callback is passed to
 * requireStudioScope between steps, so work is cut short once the caller's scope is no longer
 * current.
 */
package ru.rennono.inucar.feature.studiowork

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalEntry
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.studiowork.settings.StudioBackupCodec
import ru.rennono.inucar.feature.studiowork.settings.StudioRestoreBundle
import ru.rennono.inucar.feature.studiowork.settings.prepareStudioCloudEdits

/**
 * migrationLock defaults to a new Mutex for each instance, so two instances sharing one marker
 * file only serialize their imports if they are given the same lock.
 */
internal class StudioBookRecords(
    internal val local: LocalRecords,
    private val migrated: File,
    private val legacyBook: () -> StudioBookFile?,
    private val legacyAttachment: (String) -> File?,
    private val migrationLock: Mutex = Mutex(),
) {
    // Imports the legacy book once; the `migrated` marker file records completion.
    private suspend fun migrate(isCurrent: () -> Boolean) {
        // The lock makes the marker check and the import one step, so a concurrent caller waits
        // and then re-checks the marker.
        migrationLock.withLock {
            requireStudioScope(isCurrent)
            if (migrated.isFile) return
            // With no legacy book nothing is imported, and no marker is written.
            val old = legacyBook() ?: return
            val imported = splitStudioBook(old.raw)
            val snapshot = local.snapshot()
            // Only keys absent from the snapshot are imported, so records already present locally
            // win over legacy chunks.
            val missing = imported.filterKeys { it !in snapshot.entries }
            val names = missing.values.flatMap { StudioBackupCodec.requiredFilenames(it.content) }.toSet()
            // Attachments are stored before the transaction. A name that has no regular legacy
            // file is simply absent from cloudBlobs, which makes the check inside the transaction
            // throw if that name is still needed.
            val cloudBlobs = storeFiles(names, isCurrent)
            var changed = false
            val committed = local.transaction(isCurrent) { state ->
                requireStudioScope(isCurrent)
                // Filters again against the transaction's own state, because entries may have been
                // added since the snapshot was taken.
                val current = missing.filterKeys { it !in state.entries }
                val formatVersion = state.entries[headerKey]?.record?.payload?.get("meta")
                    ?.objectValue("formatVersion")
                // Books in a newer format are left untouched.
                if ((formatVersion as? JsonPrimitive)?.intOrNull?.let { it > 1 } == true) {
                    return@transaction state
                }
                val names = current.values.flatMap { studioAttachmentNames(it.content) }.toSet()
                val cloudFiles = studioFileHashes(
                    state.studioEntries().values.map { it.record },
                    names,
                    rejectConflicts = true,
                )
                // Each needed name must have been stored, and if existing records already hash it,
                // the hashes must agree. For example, legacy "a.png" stored as X while the records
                // say Y aborts the import.
                if (names.any {
                        it !in cloudBlobs || (cloudFiles[it] != null && cloudFiles[it] != cloudBlobs[it])
                    }
                ) throw StudioWriteException()
                val entries = current.mapValues {
                    val entry = it.value.entry(null, earliestSyncTime, cloudBlobs)
                    // known is set to the record's own version.
                    entry.copy(known = entry.record.version())
                }
                requireStudioScope(isCurrent)
                // changed stays false when the newer-format branch returns state unchanged.
                changed = true
                state.copy(entries = state.entries + entries)
            }
            if (!committed) throw StudioWriteException()
            // The marker is written only after a real import. If every key already existed or the
            // format was newer, the checks run again on the next call.
            if (changed) {
                local.changes.tryEmit(Unit)
                requireStudioScope(isCurrent)
                // Only the file's existence is tested by migrate, not its content.
                atomicWrite(migrated, byteArrayOf(1))
            }
        }
    }

    /**
     * Maps each name to its blob hash, skipping names with no legacy file and paths that are not
     * regular files without following links.
     */
    private suspend fun storeFiles(names: Set<String>, isCurrent: () -> Boolean): Map<String, String> {
        val result = linkedMapOf<String, String>()
        names.forEach { name ->
            requireStudioScope(isCurrent)
            val file = legacyAttachment(name) ?: return@forEach
            if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return@forEach
            result[name] = local.blobs.put(readStudioAttachment(file))
        }
        return result
    }

    /**
     * strict is forwarded to projectStudioBook. The scope is checked again after projection, so a
     * result computed after the scope changed goes through requireStudioScope before being
     * returned.
     */
    suspend fun read(isCurrent: () -> Boolean = { true }, strict: Boolean = false): StudioBookFile {
        migrate(isCurrent)
        return projectStudioBook(
            local.snapshot().studioEntries().values.map { it.record },
            strict,
        ).also { requireStudioScope(isCurrent) }
    }

    /**
     * Migration runs once per collection. Each update signal re-reads the snapshot rather than
     * using the emitted value, and distinctUntilChanged skips projection when the studio records
     * are equal. flowOn moves migration and projection onto the IO dispatcher.
     */
    fun observe(isCurrent: () -> Boolean): Flow<StudioBookFile> = flow {
        migrate(isCurrent)
        emitAll(
            local.snapshotUpdates
                .map { local.snapshot().studioEntries().values.map { entry -> entry.record } }
                .distinctUntilChanged()
                .map { projectStudioBook(it).also { requireStudioScope(isCurrent) } },
        )
    }.flowOn(Dispatchers.IO)

    suspend fun prepareCopy(forServer: Boolean, isCurrent: () -> Boolean): StudioBookRevision? {
        migrate(isCurrent)
        val snapshot = local.snapshot()
        val entries = snapshot.studioEntries()
        // A local copy is only prepared when there is a live header, or a cleared copy (a "studio"
        // cursor with every entry deleted), and nothing is pending. Otherwise the result is null.
        if (!forServer) {
            val hasHeader = entries[headerKey]?.record?.deleted == false
            val clearedCopy = "studio" in snapshot.cursors &&
                entries.values.all { it.record.deleted }
            if (!hasHeader && !clearedCopy) return null
            if (entries.values.any { it.pending }) return null
        }
        val records = entries.values.map { it.record }
        val loaded = projectStudioBook(records, true)
        if (loaded.book.formatVersion > 1) return null
        val blobs = loaded.files.values.toSet() + records.filterNot { it.deleted }.flatMap { it.blobs }
        blobs.forEach { item ->
            requireStudioScope(isCurrent)
            // Every referenced blob must be a well-formed hash that reads back from the local
            // store, or no copy is made.
            if (!blobShaFormat.matches(item) || local.blobs.read(item) == null) return null
        }
        return commitStudioSnapshot(local, entries, isCurrent) { write ->
            if (forServer) {
                // A header entry is kept only when its record is not deleted. Otherwise the header
                // is rebuilt from the loaded raw book, using the current time.
                val live = write[headerKey]?.takeUnless { it.record?.deleted == true }
                if (live == null) {
                    splitStudioBook(loaded.raw).getValue(headerKey)
                        .entry(write[headerKey], studioNow().toEpochMilli(), loaded.files)
                        .also { write[headerKey] = it }
                }
                // For the server every entry is marked pending and forgets its known blobs.
                write.replaceAll { _, entry ->
                    entry.copy(pending = true, knownBlobs = emptyList())
                }
            }
        }
    }

    suspend fun restoreRevision(isCurrent: () -> Boolean): StudioBookRevision {
        migrate(isCurrent)
        // Captures the owning store and the current studio entries, for the comparison in
        // isCurrentRevision and as the base for replaceBook.
        return StudioBookRevision(local, local.snapshot().studioEntries())
    }

    suspend fun isCurrentRevision(
        revision: StudioBookRevision,
        isCurrent: () -> Boolean,
    ): Boolean =
        revision.owner === local && isCurrent() &&
            local.snapshot().studioEntries() == revision.entries &&
            isCurrent()

    suspend fun replaceBook(bundle: StudioRestoreBundle, isCurrent: () -> Boolean): Boolean {
        migrate(isCurrent)
        // A revision from another LocalRecords is rejected.
        if (bundle.revision?.owner?.let { it !== local } == true) return false
        // Using the revision's entries as the base lets the commit compare against what the caller
        // saw, not the latest state.
        val current = bundle.revision?.entries ?: local.snapshot().studioEntries()
        val records = current.values.map { it.record }
        val loaded = projectStudioBook(records)
        if (loaded.book.formatVersion > 1) return false
        val ownerFiles = studioFileHashes(
            records,
            studioAttachmentNames(loaded.raw),
            rejectConflicts = true,
        )
        // Every bundled file needs a safe name and a size between 1 byte and 40 MiB.
        if (bundle.files.any {
                !StudioBackupCodec.safeName(it.key) || it.value.isEmpty() || it.value.size > 40 * 1024 * 1024
            }
        ) {
            return false
        }
        // Each required file must be in the bundle. When the book already records a hash, or a
        // legacy file exists, the bundled bytes must hash to the same value. Names with neither
        // are accepted as given.
        StudioBackupCodec.requiredFilenames(bundle.book).forEach { name ->
            requireStudioScope(isCurrent)
            val bytes = bundle.files[name] ?: throw IOException("Missing studio attachment")
            // This local names the legacy file and shadows the property only inside this loop.
            val local = legacyAttachment(name)?.takeIf {
                Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS)
            }
            val expected = ownerFiles[name] ?: local?.let { sha256(readStudioAttachment(it)) }
            if (expected != null && sha256(bytes) != expected) throw StudioWriteException()
        }
        // Bundle blobs are stored while the edits are prepared, before the commit.
        val edits = prepareStudioCloudEdits(records, bundle) { bytes ->
            requireStudioScope(isCurrent)
            local.blobs.put(bytes)
        }
        val plan = commitStudioSnapshot(local, current, isCurrent) { write ->
            val published = studioNow().toEpochMilli()
            edits.forEach { edit ->
                val key = "${edit.kind}/${edit.id}"
                val live = write[key]
                // check throws when the live record no longer matches the record the edit was
                // planned against.
                check(live?.record == edit.expected)
                val version = studioRecordTime(live, published)
                // A null payload becomes a tombstone whose deletion time equals its version. known
                // and knownBlobs carry over from the live entry.
                write[key] = LocalEntry(
                    SyncRecord(
                        edit.kind,
                        edit.id,
                        version,
                        if (edit.payload == null) version else null,
                        edit.payload,
                        edit.blobs,
                    ),
                    known = live?.known,
                    pending = true,
                    knownBlobs = live?.knownBlobs.orEmpty(),
                )
            }
        }
        if (plan == null) return false
        return true
    }

    @Throws(StudioWriteException::class)
    suspend fun edit(
        newFiles: Map<String, ByteArray>,
        attachmentFailure: (IOException) -> IOException,
        isCurrent: () -> Boolean,
        transform: (StudioBookFile, Instant) -> StudioBook,
    ): StudioBookFile {
        migrate(isCurrent)
        // New attachments are stored before the transaction. A storage IOException is rethrown
        // through attachmentFailure.
        val added = try {
            newFiles.mapValues { (_, raw) ->
                requireStudioScope(isCurrent)
                local.blobs.put(raw)
            }
        } catch (t: IOException) {
            throw attachmentFailure(t)
        }
        var result: StudioBookFile? = null
        var mutated = false
        val committed = local.transaction(isCurrent) { state ->
            requireStudioScope(isCurrent)
            // Projects all entries in state, not just studioEntries.
            val before = projectStudioBook(
                state.entries.values.map { it.record },
            )
            added.forEach { (name, hash) ->
                val known = before.files[name]
                // A name already bound to a different hash cannot be overwritten by an edit.
                if (known != null && known != hash) throw StudioWriteException()
            }
            val now = studioNow()
            if (before.book.formatVersion > 1) throw StudioWriteException()
            val nextBook = transform(before, now)
            // An unchanged book writes nothing and returns the projection it was compared with.
            if (nextBook == before.book) {
                requireStudioScope(isCurrent)
                result = before
                return@transaction state
            }
            // An encode and decode round trip, with updatedAt set to now, yields the raw form that
            // is split into chunks.
            val projected = StudioBookCodec.decode(
                StudioBookCodec.encode(nextBook.copy(updatedAt = now), before),
            )
            // Old chunks come from re-encoding the projected book, so both sides of the comparison
            // use the same encoding.
            val oldChunks = splitStudioBook(
                studioJson.parseToJsonElement(StudioBookCodec.encode(before.book, before)).jsonObject,
            )
            val plannedChunks = splitStudioBook(projected.raw)
            val entries = state.entries.toMutableMap()
            plannedChunks.forEach { (key, chunk) ->
                val live = entries[key]
                val liveRecord = live?.record?.takeIf { !it.deleted }
                // The header also counts as changed when its stored meta differs from the planned
                // content.
                val contentChanged = oldChunks[key] != chunk ||
                    (key == headerKey && liveRecord?.payload?.get("meta") != chunk.content)
                // A chunk is rewritten when no live record exists or it references a newly added
                // file.
                val filesChanged = liveRecord == null ||
                    studioAttachmentNames(chunk.content).any(added::containsKey)
                if (contentChanged || filesChanged) {
                    live?.record?.let {
                        // Deleted records may not be rewritten, except for studio-signatures
                        // chunks.
                        if (it.deleted && chunk.kind != "studio-signatures") throw StudioWriteException()
                    }
                    entries[key] = chunk.entry(
                        live,
                        now.toEpochMilli(),
                        before.files + added,
                    )
                }
            }
            (oldChunks.keys - plannedChunks.keys).forEach { key ->
                val old = oldChunks.getValue(key)
                val live = entries[key]
                val tombstone = studioRecordTime(live, now.toEpochMilli())
                entries[key] = LocalEntry(
                    record = SyncRecord(
                        old.kind,
                        old.id,
                        tombstone,
                        tombstone,
                    ),
                    known = live?.known,
                    pending = true,
                    knownBlobs = live?.knownBlobs.orEmpty(),
                )
            }
            result = projectStudioBook(entries.values.map { it.record })
            requireStudioScope(isCurrent)
            // mutated compares whole states, so only a real difference triggers the change signal
            // after commit.
            state.copy(entries = entries).also { mutated = it != state }
        }
        if (!committed) throw StudioWriteException()
        if (mutated) local.changes.tryEmit(Unit)
        // result is set on both paths that finish the transaction without throwing.
        return checkNotNull(result)
    }

    suspend fun readBlob(sha: String): ByteArray? = local.blobs.read(sha)
    fun observeBlob(sha: String): Flow<ByteArray?> = local.blobs.observe(sha)
}
