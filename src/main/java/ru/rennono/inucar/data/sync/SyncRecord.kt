package ru.rennono.inucar.data.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.blobs.sha256

/**
 * Серверная запись: «метаданные + JSON payload».
 * Блобы хранятся ссылками в объекте payload (`photoSha256` у автомобиля, `files` = {filename→sha}),
 * а `blobs` — отдельный список SHA файлов записи.
 *
 * @param updatedAt время правки записи.
 * @param deletedAt null=жива; иначе время удаления (tombstone).
 * @param payload   сериализованная доменная сущность; может быть null.
 * @param blobs     SHA физических файлов, которыми владеет запись.
 * @param seq       серверный номер записи в ленте; может быть null.
 */
@Serializable
data class SyncRecord(
    val kind: String,
    val id: String,
    val updatedAt: String,
    val deletedAt: String? = null,
    val payload: JsonObject? = null,
    val blobs: List<String> = emptyList(),
    val seq: String? = null,
) {
    /** Адрес записи: `"$kind/$id"`. */
    internal val key: String get() = "$kind/$id"

    /**
     * Any non-null deletedAt marks a tombstone; its time is not parsed here.
     */
    val deleted: Boolean get() = deletedAt != null

    /**
     * Вложения записи из полезной нагрузки: SHA по имени файла — `payload.files`.
     * Нестроковые значения пропускаются.
     */
    val attachments: Map<String, String> get() =
        (payload?.get("files") as? JsonObject).orEmpty()
            .mapNotNull { (name, value) -> (value as? JsonPrimitive)?.contentOrNull?.let { name to it } }
            .toMap()

    /**
     * Все ссылки записи на физические файлы: [blobs], вложения [attachments] и фото машины
     * (`photoSha256` у `vehicle`). Остаются только значения, подходящие под [blobShaFormat].
     */
    internal fun attachmentShas(): Set<String> = buildSet {
        // The set merges a SHA listed both in blobs and in files into one entry. Format filtering
        // runs after both sources are collected, so malformed values from either are dropped.
        addAll(blobs); addAll(attachments.values)
        // photoSha256 is read only when kind is "vehicle"; other kinds ignore that field, and a
        // missing or non-string value adds nothing.
        if (kind == "vehicle") (payload?.get("photoSha256") as? JsonPrimitive)?.contentOrNull?.let(::add)
    }.filter { it.matches(blobShaFormat) }.toSet()

    /**
     * Версия записи для слияния: время правки ([updatedAt]), признак удаления и sha256
     * канонической формы полезной нагрузки (null, если payload нет).
     */
    internal fun version(): MergeVersion = MergeVersion(
        time = updatedAt.timestamp(),
        deleted = deleted,
        hash = payload?.let { sha256(canonical(it).toString().toByteArray()) },
    )
}
