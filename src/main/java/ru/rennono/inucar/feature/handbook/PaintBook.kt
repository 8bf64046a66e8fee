/*
 * Keeps each vehicle's paint selection in one header record of LocalRecords, stored as a version-1
 * archive under "meta" beside an empty "files" object. read decodes that archive and keeps one
 * entry per vehicle, and payload encodes a list back. save rewrites the whole list inside
 * records.update. importLegacy runs only while no header exists, and it migrates entries from an
 * older JSON file.
 */
package ru.rennono.inucar.feature.handbook

import android.util.AtomicFile
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds

object PaintBook {
    const val SECTION = "paint"
    val headerId: String = RecordKinds.headerId(SECTION)

    fun read(payload: JsonObject?): List<PaintSelection> {
        if (payload == null) return listOf()
        val archive = HandbookData.json.decodeFromJsonElement(
            PaintArchive.serializer(),
            requireNotNull(payload["meta"])
        )
        // Any archive version other than 1 throws IllegalArgumentException rather than returning
        // an empty list.
        require(archive.version == 1)
        // Keep only the newest valid selection per vehicle, compared case-insensitively.
        val canonical = linkedMapOf<String, PaintSelection>()
        archive.selections.filter { it.isValid }.forEach { selection ->
            val key = selection.vehicleId.lowercase()
            val current = canonical[key]
            // With >=, a tie on savedAt lets the later entry in the archive replace the earlier
            // one.
            if (current == null || selection.savedAt >= current.savedAt) canonical[key] = selection
        }
        return canonical.values.sortedByDescending { it.savedAt }
    }

    fun payload(selections: List<PaintSelection>): JsonObject = buildJsonObject {
        put(
            "meta",
            HandbookData.json.encodeToJsonElement(
                PaintArchive.serializer(),
                PaintArchive(version = 1, selections = selections)
            )
        )
        // The "files" object is always empty, matching the empty blob list that save passes to
        // update.
        put("files", buildJsonObject {})
    }

    suspend fun save(records: LocalRecords, selection: PaintSelection): PaintSelection {
        require(selection.isValid)
        // The lambda returns the new payload paired with its blob list. Any stored entry for the
        // same vehicle, matched case-insensitively, is dropped first.
        val saved = records.update(SECTION, headerId) { current ->
            payload(
                read(current?.payload)
                    .filterNot { it.vehicleId.equals(selection.vehicleId, true) }
                    .plus(selection)
                    .sortedByDescending { it.savedAt }
            ) to emptyList()
        }
        // After the filter only one entry per vehicle id remains, and the selection is valid, so
        // first finds it.
        return read(saved.payload).first { it.vehicleId.equals(selection.vehicleId, true) }
    }

    fun legacyCandidates(
        legacy: List<LegacyPaintSelection>,
        activeIds: List<String>
    ): List<PaintSelection> {
        // With activeIds ["Ab", "aB", "c"], counts become {ab=2, c=1}, so a legacy "ab" row is
        // skipped.
        val counts = activeIds.groupingBy { it.lowercase() }.eachCount()
        // A legacy entry is migrated only when its vehicle id is unambiguous on both sides.
        return legacy.groupBy { it.vehicleId.lowercase() }.mapNotNull { (key, rows) ->
            rows.singleOrNull()
                ?.takeIf { counts[key] == 1 }
                ?.migrate()
                ?.takeIf(PaintSelection::isValid)
        }
    }

    suspend fun importLegacy(records: LocalRecords, filesDir: File) {
        // Any existing header, even one with no selections, stops the import.
        if (records.get(SECTION, headerId) != null) return
        val legacy = withContext(Dispatchers.IO) {
            try {
                val atomic = AtomicFile(File(filesDir, "handbook-paint-codes.json"))
                val text = atomic.openRead().bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
                HandbookData.json.decodeFromString(LegacyPaintArchive.serializer(), text)
                    .takeIf { it.version == 1 }
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: return
        val candidates = legacyCandidates(
            legacy.selections,
            records.list("vehicle").map { record -> record.id }
        )
        if (candidates.isEmpty()) return
        records.update(SECTION, headerId) { current ->
            // A header written in the meantime is left as it is.
            if (current == null) payload(candidates) to emptyList()
            else requireNotNull(current.payload) to current.blobs
        }
    }
}
