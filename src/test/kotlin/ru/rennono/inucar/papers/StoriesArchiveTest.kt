/*
 * Checks that exportStoriesArchive writes one story record and its readable photo into a JSON file
 * and reports the photo it could not load. The test builds a sync record whose payload holds the
 * story item and a files map from attachment name to hash. It then passes a loader that returns
 * bytes for one attachment only. Finally it reads the written file back and checks the returned
 * counts, the format and privacy fields, the live record, the Base64 media data and the
 * missing-media entry.
 */
package ru.rennono.inucar.papers

import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.export.exportStoriesArchive
import ru.rennono.inucar.feature.papers.stories.Story

class StoriesArchiveTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun archiveCarriesRecordsAndPhotosAndListsMissingOnes() = runBlocking {
        // These bytes are later compared with the Base64-decoded media data, so what is checked is
        // that they survive the round trip unchanged.
        val photo = byteArrayOf(-1, -40, -1, 1, 2, 3)
        // Both attachments share this hash, so only the attachment name decides which one the
        // loader serves.
        val sha = "a".repeat(64)
        val item = buildJsonObject {
            put("id", "s1")
            put("title", "Полировка кузова")
            put("vehicleID", "car-1")
            put("coverMediaID", "m1")
            // The item's time carries half a second. The live record's createdAt below is expected
            // without it, which equals the record's own timestamp.
            put("createdAt", "2026-11-01T10:00:00.5Z")
            put("blocks", buildJsonArray { add(buildJsonObject { put("type", "photo"); put("mediaID", "m2") }) })
        }
        val record = SyncRecord(
            "journal-stories", "s1", "2026-11-01T10:00:00Z",
            payload = buildJsonObject {
                put("item", item)
                // Attachment names are the story id plus media id: m1 is the cover and m2 is the
                // photo block.
                putJsonObject("files") { put("s1_m1.jpg", sha); put("s1_m2.jpg", sha) }
            },
        )
        val target = File(folder.root, "archive.json")
        // The loader returns bytes only for s1_m1.jpg and null for everything else. So m1 is
        // embedded, and m2 (s1_m2.jpg) must end up in missingMedia.
        val archive = exportStoriesArchive(target, "car-1", listOf(Story(record, item)), emptyList(), "Только для вас") { attachment ->
            photo.takeIf { attachment.name == "s1_m1.jpg" }
        }
        // One story, one embedded photo and one missing photo give counts of 1, 1 and 1.
        assertEquals(1, archive.records)
        assertEquals(1, archive.media)
        assertEquals(1, archive.missing)

        val root = Json.parseToJsonElement(target.readText()).jsonObject
        assertEquals("ru.rennono.dosie.vehicle-stories.backup", root["format"]!!.jsonPrimitive.content)
        assertEquals("Только для вас", root["privacyNote"]!!.jsonPrimitive.content)
        val live = root["liveRecords"]!!.jsonArray.single().jsonObject
        assertEquals("Полировка кузова", live["title"]!!.jsonPrimitive.content)
        assertEquals("2026-11-01T10:00:00Z", live["createdAt"]!!.jsonPrimitive.content)
        val media = root["media"]!!.jsonArray.single().jsonObject
        assertEquals("m1", media["mediaID"]!!.jsonPrimitive.content)
        assertArrayEquals(photo, Base64.getDecoder().decode(media["data"]!!.jsonPrimitive.content))
        // missingMedia is cast to JsonArray, so the assertion fails with a cast error if the key
        // holds another kind of element.
        assertEquals("m2", (root["missingMedia"] as JsonArray).single().jsonObject["mediaID"]!!.jsonPrimitive.content)
    }
}
