/*
 * Turns sync records into Story values and builds the JSON item for a manually entered story. It
 * also derives summaries from story lists: cost totals, days left in the trash, and a ranked
 * highlight selection. manualStory writes a passport block, an optional text block and up to six
 * photo blocks, and the same photo ids name the syncMedia files. storyOrder sorts on its own and
 * also breaks score ties in storyHighlights.
 */
package ru.rennono.inucar.feature.papers.stories

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.documentLine
import ru.rennono.inucar.feature.papers.documents.iosTimestamp
import ru.rennono.inucar.feature.papers.documents.isoDate
import ru.rennono.inucar.feature.papers.documents.objectAt
import ru.rennono.inucar.feature.papers.documents.textAt

internal const val STORY_KEY = "stories"

internal const val STORY_KIND = "journal-stories"

internal const val STORY_SECTION = "journal"

internal const val MAX_STORY_PHOTOS = 6

/**
 * Newest sortDate comes first, and equal sortDates fall back to the newest created.
 */
internal val storyOrder = compareByDescending<Story> { it.sortDate }.thenByDescending { it.created }

/**
 * Yields null when the record is deleted or its payload has no "item" object.
 */
internal fun decodeStory(record: SyncRecord): Story? =
    record.payload.objectAt("item")?.takeUnless { record.deleted }?.let { Story(record, it) }

/**
 * Null or unparseable text yields null instead of throwing.
 */
internal fun parseInstant(text: String?): Instant? = text?.let { runCatching { Instant.parse(it) }.getOrNull() }

// Переводит ISO-даты элемента в формат временных меток iOS; неразобранные даты остаются как есть.
internal fun iosStoryDates(item: JsonObject): JsonObject = JsonObject(
    item + listOf("createdAt", "updatedAt", "eventDate", "deletedAt").mapNotNull { key ->
        parseInstant(item.textAt(key))?.let { key to JsonPrimitive(it.iosTimestamp()) }
    },
)

/**
 * Keeps only the digits, so "12 500 rub" becomes 12500; no digits, zero or an overflowing number
 * yield null.
 */
internal fun draftNumber(value: String): Long? =
    value.filter(Char::isDigit).toLongOrNull()?.takeIf { it > 0 }

internal fun manualStory(
    draft: StoryDraft,
    id: String,
    vehicleId: String?,
    automaticTitle: String,
    passport: String,
    mediaIds: List<String>,
    now: Instant,
    newBlockId: () -> String,
): JsonObject {
    // Media ids beyond MAX_STORY_PHOTOS are dropped from the blocks, the cover and syncMedia
    // alike.
    val photos = mediaIds.take(MAX_STORY_PHOTOS)
    val title = documentLine(draft.title, 90)
    val note = draft.note.trim().take(2000)
    val timestamp = now.iosTimestamp()
    return buildJsonObject {
        put("id", id)
        vehicleId?.let { put("vehicleID", it) }
        put("createdAt", timestamp)
        put("updatedAt", timestamp)
        put("eventDate", draft.date.isoDate())
        put("eventDatePrecision", "day")
        put("kind", draft.kind.key)
        // An empty title after documentLine falls back to automaticTitle, and titleIsCustom
        // records which one was used.
        put("title", title.ifEmpty { automaticTitle })
        put("titleIsCustom", title.isNotEmpty())
        draftNumber(draft.price)?.let { put("priceRub", it) }
        draftNumber(draft.mileage)?.let { put("mileageKm", it) }
        photos.firstOrNull()?.let { put("coverMediaID", it) }
        putJsonArray("blocks") {
            // The passport block always comes first, and newBlockId is called once per block in
            // the order the blocks are written.
            add(
                buildJsonObject {
                    put("id", newBlockId())
                    put("kind", "passport")
                    put("text", passport)
                },
            )
            if (note.isNotEmpty()) {
                add(
                    buildJsonObject {
                        put("id", newBlockId())
                        put("kind", "text")
                        put("text", note)
                    },
                )
            }
            photos.forEach { photo ->
                add(
                    buildJsonObject {
                        put("id", newBlockId())
                        put("kind", "photo")
                        put("mediaID", photo)
                    },
                )
            }
        }
        // Each file name joins the story id and the photo id, so id "s1" and photo "m2" give
        // "s1_m2.jpg".
        putJsonArray("syncMedia") {
            photos.forEach { photo ->
                add(
                    buildJsonObject {
                        put("fileName", "${id}_$photo.jpg")
                    },
                )
            }
        }
        put("origin", "manual")
        put("visibility", "private")
        put("schemaVersion", 1)
    }
}

/**
 * For non-negative values the total stops at Long.MAX_VALUE instead of wrapping around, because
 * each addition is clamped to the room left.
 */
private fun List<Long>.sumCosts(): Long = fold(0L) { sum, value ->
    sum + value.coerceAtMost(Long.MAX_VALUE - sum)
}

// Итог затрат считается только при трёх и более историях с ценой.
internal fun storyCosts(stories: List<Story>): StoryCosts? {
    // Stories without a price go into unpriced, and byKind sums only the priced ones for each
    // kind.
    val priced = stories.mapNotNull { story -> story.price?.let { story.kind to it } }
    if (priced.size < 3) return null
    return StoryCosts(
        total = priced.map { it.second }.sumCosts(),
        priced = priced.size,
        unpriced = stories.filter { it.price == null },
        byKind = priced.groupBy({ it.first }, { it.second }).mapValues { (_, values) -> values.sumCosts() },
    )
}

// Сколько дней (с округлением вверх, не больше 30) осталось до окончательного удаления из корзины.
internal fun trashDays(deleted: Instant, now: Instant): Int {
    // The purge time is 30 days after deletion; a purge time already past clamps to zero seconds
    // and gives 0 days.
    val remaining = Duration.between(now, deleted.plus(Duration.ofDays(30L)))
    val seconds = remaining.seconds.coerceAtLeast(0)
    // Adding 86399 rounds up, so 1 second left gives 1 day and exactly 86400 seconds also gives 1.
    return ((seconds + 86399) / 86400).toInt().coerceAtMost(30)
}

// Вес истории для подборки: чем полнее заполнена история, тем выше.
private fun Story.score(): Int = (
    if (kind == StoryKind.ABOUT) 80 else 0
    ) + (
    if (blocks.any { it.type == "pair" }) 70 else 0
    ) + (
    if (cover != null) 60 else 0
    ) + (
    if (blocks.any { it.type == "text" && it.text.isNullOrBlank().not() }) 40 else 0
    ) + (
    if (price != null) 10 else 0
    ) + (
    if (mileage != null) 5 else 0
    )

/**
 * Skips items that have deletedAt text, ranks by score and then by storyOrder on ties; a negative
 * limit gives an empty list.
 */
internal fun storyHighlights(stories: List<Story>, limit: Int = 3): List<Story> =
    stories
        .filter { it.item.textAt("deletedAt") == null }
        .sortedWith(compareByDescending<Story> { it.score() }.then(storyOrder))
        .take(limit.coerceAtLeast(0))
