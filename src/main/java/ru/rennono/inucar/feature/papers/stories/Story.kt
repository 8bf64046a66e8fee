package ru.rennono.inucar.feature.papers.stories

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.PaperAttachment
import ru.rennono.inucar.feature.papers.documents.attachment
import ru.rennono.inucar.feature.papers.documents.textAt

/**
 * Сторис — запись альбома: синхронизированная запись и её JSON.
 * Медиа лежат вложениями записи с ключами `{id}_{mediaID}.jpg`.
 */
data class Story(
    val record: SyncRecord,
    val item: JsonObject,
) {
    /** id из самой записи, иначе id складской записи. */
    val id: String get() = item.textAt("id") ?: record.id

    val kind: StoryKind get() = StoryKind.fromKey(item.textAt("kind"))
    val title: String get() = item.textAt("title").orEmpty()
    val cover: String? get() = item.textAt("coverMediaID")
    /** Цена, ₽; только положительная. */
    val price: Long? get() = item.textAt("priceRub")?.toLongOrNull()?.takeIf { it > 0 }
    /** Пробег, км; только положительный. */
    val mileage: Long? get() = item.textAt("mileageKm")?.toLongOrNull()?.takeIf { it > 0 }
    val event: Instant? get() = parseInstant(item.textAt("eventDate"))
    /** Дата создания: из записи, иначе время обновления, иначе ровно полночь эпохи. */
    val created: Instant get() = parseInstant(item.textAt("createdAt"))
        ?: parseInstant(record.updatedAt)
        ?: Instant.EPOCH
    /** Дата события, иначе дата создания. */
    val sortDate: Instant get() = event ?: created

    /** Блоки ленты — JSON-объекты из массива blocks. */
    val blocks: List<StoryBlock>
        get() = (item["blocks"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .map { StoryBlock(it) }

    /** Все id медиа сторис: обложка и фото блоков, без повторов без учёта регистра. */
    val mediaIds: List<String>
        get() = (listOfNotNull(cover) + blocks.flatMap { listOfNotNull(it.photo, it.before, it.after) })
            .distinctBy { it.lowercase() }

    /**
     * A null vehicleId matches stories that have no vehicleID, because two nulls compare equal.
     */
    fun belongsTo(vehicleId: String?): Boolean = item.textAt("vehicleID").equals(vehicleId, ignoreCase = true)

    /** Файл записи по id медиа; ключ вложения ищется без учёта регистра. */
    fun media(mediaId: String): PaperAttachment {
        // For example, id "a1" and media "m2" give "a1_m2.jpg".
        val key = "${id}_$mediaId.jpg"
        // A case-insensitive match keeps the stored spelling of the key; with no match, the built
        // key is used as is.
        val name = record.attachments.keys.firstOrNull { it.equals(key, ignoreCase = true) } ?: key
        // Throws IllegalStateException when the record has no attachment under that name.
        return checkNotNull(record.attachment(name))
    }
}
