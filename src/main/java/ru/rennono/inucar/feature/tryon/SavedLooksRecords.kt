package ru.rennono.inucar.feature.tryon

import java.util.Base64
import kotlin.math.abs
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord

/** Kind синхронизируемых записей сохранённых образов. */
val savedLooksKind = RecordKinds.item("looks", "looks")

/** Единственный вид локального превью, хеш которого принимается. */
private const val LocalPreviewKind = "local_color_try_on"

/** Проект примерки из `item` полезной нагрузки записи; null, если объекта `item` нет. */
fun SyncRecord.savedTryOnProject(): SavedTryOnProject? {
    val item = payload?.get("item") as? JsonObject ?: return null
    return readTryOnProject(id, item, attachments)
}

/**
 * Декодирует проект примерки из `item`; [files] сопоставляет имена файлов вложений с их sha.
 * Невалидный или слишком длинный выбор заменяется выбором только с плёнкой из `filmID`.
 */
fun readTryOnProject(
    id: String,
    item: JsonObject,
    files: Map<String, String>,
): SavedTryOnProject {
    fun field(key: String): String? = (item[key] as? JsonPrimitive)?.contentOrNull

    /* Целое значение, либо конечное дробное, усечённое до Long. */
    fun milliseconds(key: String): Long? {
        val primitive = item[key] as? JsonPrimitive ?: return null
        // Integers are read first, so large values keep full precision. A fractional value is
        // truncated, so 1500.9 becomes 1500. NaN and infinities fail the abs check and give null.
        return primitive.longOrNull
            ?: primitive.doubleOrNull?.takeIf { abs(it) <= Double.MAX_VALUE }?.toLong()
    }

    val fallbackSelection = TryOnLook(field("filmID"))
    val title = field("title") ?: ""
    // The 65 536 cap applies to the Base64 text before it is decoded. Longer text skips decoding
    // and uses the fallback.
    val selection = field("selection")
        ?.takeIf { it.length <= 65_536 }
        ?.let { encoded ->
            runCatching {
                val selectionObject = tryOnJson.parseToJsonElement(
                    Base64.getDecoder().decode(encoded).decodeToString(),
                ) as JsonObject
                val keyPairs = listOf(
                    "film", "bodykit", "wheels", "calipers", "tint", "lights", "extra",
                )
                val compatible = selectionObject.toMutableMap()
                /* Ключи вида `…ID`/`…IDs` переносятся в `…Id`/`…Ids`, если тех нет или они null. */
                keyPairs.forEach { aspect ->
                    val plural = aspect in setOf("tint", "lights", "extra")
                    val savedKey = "$aspect${if (plural) "Ids" else "Id"}"
                    val upstreamKey = "$aspect${if (plural) "IDs" else "ID"}"
                    // A present, non-null saved key wins. For example, "tintIDs" is copied to
                    // "tintIds" only when "tintIds" is missing or JsonNull.
                    val savedKeyIsAbsent = compatible[savedKey] == null || compatible[savedKey] == JsonNull
                    // Reads from the original map, so earlier copies in this loop never feed later
                    // ones.
                    selectionObject[upstreamKey]
                        ?.takeIf { savedKeyIsAbsent }
                        ?.let { compatible[savedKey] = it }
                }
                tryOnJson.decodeFromJsonElement(TryOnLook.serializer(), JsonObject(compatible))
            }.getOrDefault(fallbackSelection)
        } ?: fallbackSelection

    return SavedTryOnProject(
        id = id,
        title = title,
        createdAtMs = milliseconds("createdAtMs"),
        selection = selection,
        /* Хеш берётся только из вложений записи и только в формате sha; иначе null. */
        sourceHash = field("sourceFileName")?.let { files[it] }?.takeIf(blobShaFormat::matches),
        previewHash = field("previewFileName")?.let { files[it] }
            ?.takeIf { field("localPreviewKind") == null || field("localPreviewKind") == LocalPreviewKind }
            ?.takeIf(blobShaFormat::matches),
        previewCreatedAtMs = milliseconds("localPreviewCreatedAtMs"),
        previewCoverage = (item["localPreviewCoverage"] as? JsonPrimitive)?.doubleOrNull?.takeIf { it in 0.0..1.0 },
        vehicleId = field("vehicleID")?.let(::tryOnCanonicalUuid)?.toString(),
    )
}

/** Имя блоба: хеш плюс расширение по сигнатуре содержимого. */
internal fun blobName(hash: String, image: ByteArray): String {
    /* PNG — по сигнатуре, прочее считаем JPEG. */
    val pngSignature = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A,
    )
    // The size check comes before indexing, so arrays shorter than 8 bytes get the jpg extension.
    val isPng = image.size >= 8 && pngSignature.indices.all { image[it] == pngSignature[it] }
    return "$hash.${if (isPng) "png" else "jpg"}"
}
