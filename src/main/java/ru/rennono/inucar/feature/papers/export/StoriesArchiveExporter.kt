/*
 * Writes a stories archive to a file as one JSON object, building it from hand-written fragments
 * so that no full document is ever held in memory. The metadata header comes first, then the live
 * records, the trashed records, the media entries with base-64 data, and finally the media whose
 * bytes could not be read. Trashed records that fail to decode are left out. On any exception,
 * including cancellation, the partial file is deleted and the error is rethrown.
 */
package ru.rennono.inucar.feature.papers.export

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.feature.papers.documents.PaperAttachment
import ru.rennono.inucar.feature.papers.documents.iosTimestamp
import ru.rennono.inucar.feature.papers.stories.RemovedStory
import ru.rennono.inucar.feature.papers.stories.Story
import ru.rennono.inucar.feature.papers.stories.decodeStory
import ru.rennono.inucar.feature.papers.stories.iosStoryDates

private const val ARCHIVE_FORMAT = "ru.rennono.dosie.vehicle-stories.backup"

/**
 * Стриминговый экспорт архива историй: каждая фотография кодируется в base-64
 * и сразу уходит в [output], не накапливаясь в памяти. Фото, для которых байты
 * не получены, идут в `missingMedia`.
 */
suspend fun exportStoriesArchive(
    output: File,
    vehicleId: String?,
    live: List<Story>,
    trash: List<RemovedStory>,
    privacy: String,
    mediaBytes: suspend (PaperAttachment) -> ByteArray?
): StoriesArchive = try {
    withContext(Dispatchers.IO) {
        val exported = Instant.now()
        // A removed story whose record decodes to null is silently dropped, so it is absent from
        // trashedRecords, media and the returned record count.
        val trashRecords = trash.mapNotNull { removed ->
            decodeStory(removed.record)?.let { it to removed }
        }
        val missing = ArrayList<JsonObject>()
        var written = 0
        BufferedOutputStream(output.outputStream(), DEFAULT_BUFFER_SIZE).use { sink ->
            val header = buildJsonObject {
                put("format", ARCHIVE_FORMAT)
                put("schemaVersion", 1)
                put("exportedAt", exported.iosTimestamp())
                vehicleId?.let { put("vehicleID", it) }
                put("privacyNote", privacy)
            }
            // Drops the header's closing brace so that the array fields written next stay inside
            // the same top-level object.
            sink.writeText(header.toString().dropLast(1))
            sink.writeText(",\"liveRecords\":[")
            live.forEachIndexed { i, s ->
                if (i > 0) sink.write(','.code)
                // The syncMedia key is stripped from every exported record.
                sink.writeText(iosStoryDates(JsonObject(s.item - "syncMedia")).toString())
            }
            sink.writeText("],\"trashedRecords\":[")
            trashRecords.forEachIndexed { i, (s, removed) ->
                if (i > 0) sink.write(','.code)
                sink.writeText(
                    iosStoryDates(JsonObject(s.item - "syncMedia" + ("deletedAt" to JsonPrimitive(removed.removedAt)))).toString()
                )
            }
            sink.writeText("],\"media\":[")
            // Live stories are visited before trashed ones, and each media entry is tagged with
            // "live" or "trash".
            for ((story, location) in live.map { it to "live" } + trashRecords.map { it.first to "trash" }) {
                for (mediaId in story.mediaIds) {
                    // This lets cancellation stop the export between photos. The resulting
                    // CancellationException reaches the outer catch, which deletes the file.
                    ensureActive()
                    val attachment = story.media(mediaId)
                    val meta = buildJsonObject {
                        put("storyID", story.id)
                        put("mediaID", mediaId)
                        put("location", location)
                    }
                    // Ошибка чтения файла фото не прерывает экспорт: фото уходит в missingMedia.
                    val bytes = try {
                        mediaBytes(attachment)
                    } catch (e: IOException) {
                        null
                    }
                    // Null bytes, empty bytes or an IOException all send the photo to missingMedia
                    // instead of media.
                    if (bytes == null || bytes.isEmpty()) {
                        missing += meta
                        continue
                    }
                    // The post-increment writes a comma before every entry but the first. With
                    // written at 0, no comma is written and written becomes 1.
                    if (written++ > 0) sink.write(','.code)
                    val prefix = meta + mapOf("filename" to JsonPrimitive("$mediaId.jpg"), "byteCount" to JsonPrimitive(bytes.size))
                    // Leaves the object open so that the data field can be appended after filename
                    // and byteCount.
                    sink.writeText(JsonObject(prefix).toString().dropLast(1))
                    sink.writeText(",\"data\":\"")
                    // Closing the encoder flushes the final base-64 group and its padding, while
                    // the wrapper keeps sink open. Base-64 characters need no JSON escaping.
                    Base64.getEncoder().wrap(NonClosingOutputStream(sink)).use { it.write(bytes) }
                    sink.writeText("\"}")
                }
            }
            sink.writeText("],\"missingMedia\":[")
            missing.forEachIndexed { i, obj -> if (i > 0) sink.write(','.code); sink.writeText(obj.toString()) }
            sink.writeText("]}")
        }
        StoriesArchive(output, live.size + trashRecords.size, written, missing.size, exported)
    }
} catch (e: Exception) {
    output.delete()
    throw e
}

/**
 * Writes the string as UTF-8 bytes.
 */
private fun OutputStream.writeText(value: String) = write(value.encodeToByteArray())
