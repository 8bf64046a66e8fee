/*
 * Saves and reloads try-on projects as local records. Each save path funnels into saveProject,
 * which writes the source and optional preview bytes to the blob store and then stores a JSON item
 * that names those blobs. The sketch and import paths build name-based UUIDs and return early when
 * a record with that id already exists, so repeating them does not write again. Reading back goes
 * through resumeDraft, which loads the source blob and then rechecks that the record is unchanged.
 */
package ru.rennono.inucar.feature.tryon

import java.time.Instant
import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.SyncRecord

class TryOnProjects(private val local: LocalRecords) {
    suspend fun save(
        title: String,
        look: TryOnLook,
        hex: String,
        source: ByteArray,
        preview: LocalTryOnPreview? = null,
        vehicleId: String? = null,
    ): String = saveProject(title, look, hex, source, preview, id = local.newId(), vehicleId = vehicleId)

    suspend fun saveLocalSketch(title: String, film: Film, source: ByteArray, preview: LocalTryOnPreview): String {
        // Sketches may only be saved when no account is set, and the film hex must parse;
        // otherwise require throws IllegalArgumentException.
        require(local.accountId == null)
        require(parsePhotoFilmHex(film.hex) != null)
        // Deterministic id so the same sketch is stored only once
        val id = UUID.nameUUIDFromBytes("${film.id}:${sha256(source)}:${sha256(preview.bytes)}".encodeToByteArray()).toString()
        // Changing the film, the source bytes or the preview bytes gives a new id, so only
        // identical content returns the existing id.
        if (local.get(savedLooksKind, id) != null) return id
        val look = TryOnLook(filmId = film.id)
        return saveProject(title, look, film.hex, source, preview, id)
    }

    suspend fun importLocalResult(resultId: String, title: String, look: TryOnLook, source: ByteArray, preview: LocalTryOnPreview): String {
        require(local.accountId == null)
        require(resultId.isNotBlank())
        // The id depends only on resultId, so a second import of the same result returns the first
        // record even if the title, look or images differ.
        val id = UUID.nameUUIDFromBytes("lab-result:$resultId".encodeToByteArray()).toString()
        if (local.get(savedLooksKind, id) != null) return id
        // With hex and previewKind null, the item has no filmHex or localPreviewKind field.
        return saveProject(title, look, hex = null, source, preview, id, previewKind = null)
    }

    private suspend fun saveProject(
        title: String,
        look: TryOnLook,
        hex: String?,
        source: ByteArray?,
        preview: LocalTryOnPreview?,
        id: String,
        previewKind: String? = "local_color_try_on",
        vehicleId: String? = null,
    ): String {
        // A look must have at least one category, and at least one of source and preview must be
        // present.
        require(look.categoryCount > 0)
        require(source != null || preview != null)
        // A vehicleId that tryOnCanonicalUuid cannot parse makes requireNotNull throw; a parsed
        // one is stored in its canonical string form.
        val remoteVehicleId = vehicleId?.let { requireNotNull(tryOnCanonicalUuid(it)).toString() }
        val sourceMetadata = source?.let {
            require(it.isNotEmpty())
            val sourceHash = local.blobs.put(it)
            blobName(sourceHash, it) to sourceHash
        }
        val previewHash = preview?.let { local.blobs.put(it.bytes) }
        // A preview name exists only when the preview bytes were stored and returned a hash.
        val previewName = preview?.let { previewHash?.let { hash -> blobName(hash, it.bytes) } }
        val item = buildJsonObject {
            put("createdAtMs", Instant.now().toEpochMilli())
            put("title", title)
            look.filmId?.let { put("filmID", it) }
            hex?.let { put("filmHex", it) }
            // The whole look is stored as its JSON text, Base64-encoded, under "selection".
            put("selection", Base64.getEncoder().encodeToString(tryOnJson.encodeToString(TryOnLook.serializer(), look).encodeToByteArray()))
            sourceMetadata?.let { put("sourceFileName", it.first) }
            remoteVehicleId?.let { put("vehicleID", it) }
            if (preview != null && previewName != null) {
                put("previewFileName", previewName)
                previewKind?.let { put("localPreviewKind", it) }
                put("localPreviewCreatedAtMs", preview.createdAtMs)
                preview.coverage?.let { put("localPreviewCoverage", it) }
            }
        }
        // The blob map uses the same file names written into the item, so each name in the record
        // maps to its stored hash.
        val blobs = buildMap {
            sourceMetadata?.let { put(it.first, it.second) }
            if (previewName != null && previewHash != null) put(previewName, previewHash)
        }
        local.saveItem("looks", "looks", id, item, blobs)
        return id
    }

    suspend fun resume(id: String): Pair<TryOnLook, ByteArray>? = resumeDraft(id)?.let { it.first.selection to it.second }

    suspend fun resumeDraft(id: String): Pair<SavedTryOnProject, ByteArray>? {
        val record = local.get(savedLooksKind, id) ?: return null
        val selected = record.savedTryOnProject() ?: return null
        val source = source(selected) ?: return null
        // The record may have changed while the source was loading
        val current = local.get(savedLooksKind, id)?.savedTryOnProject()
        // If the record was deleted or changed while the source loaded, null is returned rather
        // than a mismatched pair.
        return if (current == selected) selected to source else null
    }

    fun observe(): Flow<List<SyncRecord>> = local.observe(savedLooksKind)

    suspend fun preview(project: SavedTryOnProject): ByteArray? = project.previewHash?.let { local.blobs.read(it) }

    suspend fun source(project: SavedTryOnProject): ByteArray? = project.sourceHash?.let { local.blobs.read(it) }

    /**
     * Without a source hash, the flow emits a single null.
     */
    fun observeSource(project: SavedTryOnProject): Flow<ByteArray?> =
        project.sourceHash?.let(local.blobs::observe) ?: flowOf(null)

    fun observePreview(project: SavedTryOnProject): Flow<ByteArray?> =
        project.previewHash?.let(local.blobs::observe) ?: flowOf(null)

    suspend fun delete(project: SavedTryOnProject) {
        local.delete(savedLooksKind, project.id)
    }
}
