/*
 * Represents one studio book record, either metadata or a keyed item, and turns it into a local
 * entry. entry calls files to pick the known attachments that the content names, then calls
 * payload to merge those references into the JSON body, and builds a SyncRecord from both.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.rennono.inucar.data.local.LocalEntry
import ru.rennono.inucar.data.sync.SyncRecord

data class StudioBookPart(
    val kind: String,
    val id: String,
    val key: String?,
    val content: JsonObject,
) {
    fun entry(previous: LocalEntry?, millis: Long, knownFiles: Map<String, String>): LocalEntry {
        val files = files(knownFiles)
        val payload = payload(files, previous?.record?.payload)
        val record = SyncRecord(
            kind = kind,
            id = id,
            updatedAt = studioRecordTime(previous, millis),
            payload = payload,
            blobs = files.values.distinct().sorted(),
        )
        return LocalEntry(record, previous?.known, true, previous?.knownBlobs.orEmpty())
    }

    fun files(knownFiles: Map<String, String>): Map<String, String> {
        val names = studioAttachmentNames(content)
        // Known files whose names the content does not mention are dropped, and names without a
        // known file are ignored.
        val files = knownFiles.filterKeys { it in names }
        // A book may reference at most 200 distinct blobs.
        if (files.values.distinct().size > 200) throw StudioWriteException()
        return files
    }

    fun payload(files: Map<String, String>, previous: JsonObject?): JsonObject {
        val refs = buildJsonObject { files.forEach { put(it.key, JsonPrimitive(it.value)) } }
        val body = buildJsonObject {
            if (key == null) {
                put("meta", content)
            } else {
                put("key", key)
                put("item", content)
            }
            put("files", refs)
        }
        // Keys from body override the previous payload, so older fields survive unless replaced.
        // With a null key, an earlier key and item pair stays in the payload.
        return JsonObject((previous ?: emptyMap()) + body)
    }
}
