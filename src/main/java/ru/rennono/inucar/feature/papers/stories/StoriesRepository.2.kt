/*
 * Keeps the journal stories of one account, optionally narrowed to one vehicle. Live stories and
 * suggestions come from local records. Drafts and trash copies are JSON files in a per-account
 * no-backup directory. Every change runs under a mutex, and trash changes bump a revision counter
 * so the flows re-read the trash. Both the mutex and the counter are shared by every repository
 * for the same directory. Reading the trash also deletes expired copies, and a trash copy whose
 * record is live again is hidden.
 */
package ru.rennono.inucar.feature.papers.stories

import android.content.Context
import android.util.AtomicFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.PaperAttachment
import ru.rennono.inucar.feature.papers.documents.decodePaperImage
import ru.rennono.inucar.feature.papers.documents.iosTimestamp
import ru.rennono.inucar.feature.papers.documents.objectAt
import ru.rennono.inucar.feature.papers.documents.paperJpeg
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class StoriesRepository(
    context: Context, internal val local: LocalRecords, private val vehicleId: String?,
) {
    /**
     * Both maps are keyed by the directory path, so repository instances for the same account
     * share one lock and one revision counter.
     */
    private companion object {
        val locks = ConcurrentHashMap<String, Mutex>()
        val revisions = ConcurrentHashMap<String, MutableStateFlow<Int>>()
    }

    /**
     * The folder name comes from key, so it is a hash of the lowercased account id, or "none" when
     * there is no account.
     */
    private val dir = File(context.noBackupFilesDir, "papers_private/stories/${key(local.accountId)}")
    private val drafts = File(dir, "drafts")
    private val trash = File(dir, "trash")

    // Bumped whenever the trash changes, so the stories flow re-reads it.
    private val updated = revisions.getOrPut(dir.absolutePath) { MutableStateFlow(0) }
    /**
     * Flow emissions also take this lock while reading the trash, so they never see a move,
     * restore or clear halfway done.
     */
    private val sync = locks.getOrPut(dir.absolutePath) { Mutex() }

    /**
     * Each emission pairs this vehicle's stories, sorted by storyOrder, with its trash copies. The
     * value of updated is ignored and only forces a recompute.
     */
    val stories = combine(
        local.observe("journal-stories"),
        updated,
    ) { records, _ ->
        val visible = records.mapNotNull(::decodeStory)
            .filter { it.belongsTo(vehicleId) }
            .sortedWith(storyOrder)
        sync.withLock {
            // Passing the live ids hides trash copies of stories that exist again.
            visible to removed(records.mapTo(HashSet(), SyncRecord::id), Instant.now())
        }
    }

    val vehicles = local.observeVehicles()

    /**
     * Failures in looks, service or vehicles count as empty lists. Failures in either journal flow
     * reach the last catch, which emits two empty lists.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val suggestionSources = combine(
        local.observe(RecordKinds.item("looks", "looks")).catch { emit(emptyList()) },
        local.observe(RecordKinds.item("service", "records")).catch { emit(emptyList()) },
        local.observe("journal-stories"),
        local.observe("journal"),
        vehicles.catch { emit(emptyList()) },
    ) { looks, service, saved, meta, vehicle ->
        val dismissed = storySourceIds(saved) +
            dismissedSources(meta.firstOrNull()?.payload.objectAt("meta"))
        val visibleLooks = looks.mapNotNull(::lookStorySource)
            .filter { it.source !in dismissed }
        // singleOrNull is null for zero or several vehicles, so a vehicle id is passed only when
        // exactly one vehicle is observed.
        val currentVehicle = vehicle.singleOrNull()
        val imported = serviceStorySources(service, vehicleId, currentVehicle?.id)
            .filter { it.source !in dismissed }
        // Mapping updated re-emits the same pair at once and again after each trash change.
        visibleLooks to imported
    }.flatMapLatest { sources ->
        updated.map { sources }
    }.catch { emit(emptyList<LookStorySource>() to emptyList<ServiceStorySource>()) }

    /**
     * A null attachment or a missing sha gives a flow that emits a single null.
     */
    fun attachment(file: PaperAttachment?): Flow<ByteArray?> =
        file?.sha?.let(local.blobs::observe) ?: flowOf(null)

    suspend fun dismissSuggestion(source: SuggestionSource): SyncRecord? = sync.withLock {
        local.update("journal", RecordKinds.headerId("journal")) { current ->
            mergeDismissedSource(current, source)
        }
    }

    suspend fun saveSuggestion(suggestion: StorySuggestion, title: String?, note: String?) {
        sync.withLock {
            val meta = local.get("journal", RecordKinds.headerId("journal"))
            // Checking again under the lock means a repeated call for the same source returns
            // without creating a second story.
            if (storySourceIds(local.list("journal-stories")).contains(suggestion.source) ||
                dismissedSources(meta?.payload.objectAt("meta")).contains(suggestion.source)
            ) return
            val value = local.newId()
            val blobs = mutableMapOf<String, String>()
            // Stores the photo as a JPEG blob and returns the new photo id.
            suspend fun stage(file: PaperAttachment?): String? = file?.let { attachment ->
                val original = checkNotNull(readMedia(attachment))
                val jpeg = withContext(Dispatchers.IO) {
                    val bitmap = checkNotNull(decodePaperImage(original))
                    // The bitmap is recycled even if JPEG encoding throws.
                    try { paperJpeg(bitmap) } finally { bitmap.recycle() }
                }
                val id = local.newId()
                // Blob names follow "<story id>_<photo id>.jpg" and map to the sha returned by
                // put.
                blobs["${value}_${id}.jpg"] = local.blobs.put(jpeg)
                id
            }
            val before = stage(suggestion.before)
            val after = stage(suggestion.after)
            val story = suggestedStory(
                suggestion, value, vehicleId, title, note.orEmpty(), before, after, Instant.now(),
                local::newId,
            )
            local.saveItem("journal", "stories", value, story, blobs)
        }
    }

    /**
     * A missing draft gives null. read throws IOException when the file or its backup exists but
     * cannot be read.
     */
    suspend fun loadDraft(slot: DraftSlot): StoryDraft? = withContext(Dispatchers.IO) {
        read(draftFile(slot))?.let { StoryDraft.fromJson(Json.parseToJsonElement(it).jsonObject) }
    }

    suspend fun storeDraft(slot: DraftSlot, draft: StoryDraft) = sync.withLock {
        // NonCancellable keeps a cancelled caller from stopping the write between startWrite and
        // finishWrite.
        withContext(Dispatchers.IO + NonCancellable) {
            AtomicFile(draftFile(slot)).writeText(draft.json().toString())
        }
    }

    suspend fun save(
        id: String, draft: StoryDraft, automaticTitle: String?, passport: String?,
        images: List<ByteArray>, slot: DraftSlot,
    ) {
        sync.withLock {
            // Only the first six images are kept, and each gets its own new id.
            val blobs = images.take(6).map { bytes ->
                val blobId = local.newId()
                blobId to local.blobs.put(bytes)
            }
            val story = manualStory(draft, id, vehicleId, automaticTitle.orEmpty(), passport.orEmpty(),
                blobs.map(Pair<String, String>::first), Instant.now(), local::newId,)
            local.saveItem(
                "journal", "stories", id, story,
                blobs.associate { (blobId, sha) -> "${id}_$blobId.jpg" to sha },
            )
            // The draft is deleted only after saveItem returns, so a failed save keeps it.
            withContext(Dispatchers.IO + NonCancellable) { AtomicFile(draftFile(slot)).delete() }
        }
    }

    suspend fun moveToTrash(story: Story) {
        sync.withLock {
            val record = checkNotNull(local.get("journal-stories", story.record.id))
            // A stale Story whose record differs from the stored one throws
            // IllegalArgumentException.
            require(story.record == record && story.belongsTo(vehicleId))
            val removed = RemovedStory(record, Instant.now().iosTimestamp())
            // The trash copy is written before the record is deleted. A failure in between leaves
            // the story live, and the stories flow hides the copy.
            withContext(Dispatchers.IO + NonCancellable) {
                AtomicFile(trashFile(record.id))
                    .writeText(Json.encodeToString(RemovedStory.serializer(), removed))
            }
            local.delete("journal-stories", record.id)
            updated.update { it + 1 }
        }
    }

    suspend fun acceptRemoteDeletion(previous: SyncRecord, tombstone: SyncRecord) {
        sync.withLock {
            removedByRemote(previous, tombstone, Instant.now())?.let { incoming ->
                withContext(Dispatchers.IO) {
                    val file = trashFile(incoming.record.id)
                    val current = read(file)?.let { Json.decodeFromString(RemovedStory.serializer(), it) }
                    // Only a newer removal replaces the stored copy. For example, a stored removal
                    // at 100 stays when an incoming one is at 90.
                    if (current == null || current.removed < incoming.removed) {
                        AtomicFile(file).writeText(Json.encodeToString(RemovedStory.serializer(), incoming))
                    }
                }
                updated.update { it + 1 }
            }
        }
    }

    /**
     * Scans the trash for every vehicle, keeps only shas that match blobShaFormat, and deletes
     * expired copies along the way.
     */
    suspend fun retainedTrashBlobs(now: Instant = Instant.now()): Set<String> =
        sync.withLock {
            removed(emptySet(), now, allVehicles = true)
                .flatMap { it.record.attachmentShas() }
                .filter { blobShaFormat.matches(it) }
                .toSet()
        }

    suspend fun restore(copy: RemovedStory) {
        sync.withLock {
            val restored = checkNotNull(decodeStory(copy.record))
            // Restoring needs at least one trash day left and a stored copy equal to the one
            // passed in.
            require(restored.belongsTo(vehicleId) &&
                trashDays(copy.removed, Instant.now()) > 0)
            val source = trashFile(copy.record.id)
            val stored = withContext(Dispatchers.IO) { read(source) }
            require(stored != null && Json.decodeFromString(RemovedStory.serializer(), stored) == copy)
            val payload = checkNotNull(copy.record.payload)
            // Clears deletedAt and stamps updatedAt with the current time before iosStoryDates
            // normalises the dates.
            val item = iosStoryDates(JsonObject(restored.item - "deletedAt" + ("updatedAt" to JsonPrimitive(
                Instant.now().iosTimestamp()
            ))))
            val restoredPayload = JsonObject(payload + ("item" to item))
            // If a record with this id already exists, it is kept as it is, and only the trash
            // file is removed.
            local.update("journal-stories", copy.record.id) { record ->
                if (record == null) {
                    restoredPayload to copy.record.blobs
                } else {
                    checkNotNull(record.payload) to record.blobs
                }
            }
            withContext(Dispatchers.IO + NonCancellable) {
                source.delete()
            }
            updated.update { it + 1 }
        }
    }

    suspend fun clearTrash() {
        sync.withLock {
            val active = local.list("journal-stories")
                .mapTo(HashSet(), SyncRecord::id)
            // removed filters by vehicle, so other vehicles' trash files are left untouched.
            val files = removed(active, Instant.now())
            withContext(Dispatchers.IO + NonCancellable) {
                files.forEach { AtomicFile(trashFile(it.record.id)).delete() }
            }
            updated.update { it + 1 }
        }
    }

    suspend fun readMedia(attachment: PaperAttachment) = attachment.sha?.let { local.blobs.read(it) }

    /**
     * A blob shared by several stories is counted once, and a blob with no known size counts as
     * zero.
     */
    suspend fun storageBytes(live: List<Story>, deleted: List<RemovedStory>): Long =
        withContext(Dispatchers.IO) {
        (live.asSequence().map { it.record } + deleted.asSequence().map { it.record })
            .flatMap { it.attachmentShas() }
            .filterTo(HashSet()) { blobShaFormat.matches(it) }
            .sumOf { local.blobs.size(it) ?: 0L }
    }

    /**
     * Returns the newest removals first. It throws IOException when the trash directory exists but
     * cannot be listed.
     */
    private suspend fun removed(
        activeIds: Set<String>, now: Instant, allVehicles: Boolean = false,
    ): List<RemovedStory> = withContext(Dispatchers.IO) {
        if (!trash.exists()) emptyList()
        else trash.listFiles()
            ?.asSequence()
            ?.filter { it.extension == "json" }
            ?.mapNotNull { file ->
                val copy = read(file)?.let { Json.decodeFromString(RemovedStory.serializer(), it) }
                    ?: return@mapNotNull null
                if (copy.record.id in activeIds) return@mapNotNull null
                // Zero trash days left means the copy has expired, so its file is deleted and it
                // is skipped.
                if (trashDays(copy.removed, now) == 0) {
                    AtomicFile(file).delete()
                    return@mapNotNull null
                }
                copy.takeIf {
                    val story = decodeStory(it.record)
                    story != null && (allVehicles || story.belongsTo(vehicleId))
                }
            }
            ?.sortedByDescending(RemovedStory::removed)
            ?.toList()
            ?: throw IOException("Stories trash is unreadable")
    }

    /**
     * Each vehicle and slot pair has its own file, for example "<vehicle hash>-<slot name in
     * lowercase>.json".
     */
    private fun draftFile(slot: DraftSlot) =
        File(drafts, "${key(vehicleId)}-${slot.name.lowercase()}.json")

    internal fun trashFile(id: String) = File(trash, "${key(id)}.json")

    private fun read(file: File): String? {
        val atomic = AtomicFile(file)
        // AtomicFile falls back to a leftover ".bak" file. A file that exists but still cannot be
        // opened is reported as unreadable rather than as absent.
        return try { atomic.readFully().decodeToString() } catch (_: FileNotFoundException) {
            if (file.exists() || File("${file.path}.bak").exists()) {
                throw IOException("Private story is unreadable")
            }
            null
        }
    }

    private fun AtomicFile.writeText(text: String) {
        val stream = startWrite()
        try {
            stream.write(text.encodeToByteArray())
            finishWrite(stream)
        } catch (error: Exception) {
            failWrite(stream)
            throw error
        }
    }

    /**
     * Ids are lowercased before hashing, so ids that differ only in case map to the same path.
     */
    private fun key(value: String?) = value?.lowercase()?.encodeToByteArray()?.sha256() ?: "none"
}
