package ru.rennono.inucar.data

import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.garage.ownerNumberKind
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.feature.papers.documents.registrationMatches

/** Тип записи, в которой хранится номер регистрации машины. */
const val DOCUMENTS_KIND: String = "documents"

// Запись машины пишется со всеми полями, включая значения по умолчанию.
private val vehicleJson = Json(apiJson) { encodeDefaults = true }

// Поля, которые экран вправе менять; остальное в записи остаётся как было.
private val editableVehicleFields = setOf(
    "nickname", "brand", "modelName", "year", "generation", "bodyStyleRaw", "colorName", "vin", "plate",
    "mileageKm", "engineLiters", "purchasePriceRubles", "purchasedAtMs", "purchaseOdometerKm",
)

/** Машина из записи синка; null для чужого типа, удалённой записи или записи без данных. */
fun SyncRecord.toVehicle(): Vehicle? {
    if (kind != "vehicle" || deleted || payload == null) return null
    return Vehicle(id, updatedAt, apiJson.decodeFromJsonElement<VehicleInfo>(payload))
}

fun LocalRecords.observeVehicles(): Flow<List<Vehicle>> =
    observe("vehicle").map { records -> records.mapNotNull { it.toVehicle() } }

/**
 * В запись попадают только изменённые поля из [editableVehicleFields] (для новой — все).
 * [VehicleInfo.lastVehicleNumber] и [VehicleInfo.lastFullVin] вычисляются здесь,
 * а не приходят с экрана.
 */
suspend fun LocalRecords.saveVehicle(
    id: String,
    fields: VehicleInfo,
    baseline: VehicleInfo,
    isNew: Boolean,
    photoEdited: Boolean,
    registration: String?,
): Vehicle {
    val vehicle = RecordEdit("vehicle", id) { old ->
        check(isNew || old != null)
        val payload = old?.payload ?: emptyMap()
        val previous = old?.toVehicle()?.info
        val fresh = vehicleJson.encodeToJsonElement(fields) as JsonObject
        val saved = vehicleJson.encodeToJsonElement(baseline) as JsonObject
        val patch = buildMap {
            for ((name, value) in fresh) {
                if (name !in editableVehicleFields) continue
                // Each field is compared with `baseline`, the card the screen started from, not
                // with the stored payload, so fields changed elsewhere meanwhile survive unless
                // this screen changed them too.
                if (isNew || value != saved[name]) put(name, value)
            }
        }

        // Фото меняется только при явной правке, иначе остаётся прежнее.
        val photo = if (photoEdited) fields.photoSha256 else previous?.photoSha256

        // Новая запись собирается с пустой карточки, существующая — поверх сохранённых данных.
        val merged = when (old) {
            // Map `+` lets later pairs win: `patch` overrides the blank card or stored payload,
            // and `photoSha256` comes last.
            null -> vehicleJson.encodeToJsonElement(
                VehicleInfo(
                    createdAtMs = System.currentTimeMillis(),
                    nickname = "",
                    brand = "",
                    modelName = "",
                    generation = "",
                    bodyStyleRaw = "",
                    colorName = "",
                    vin = "",
                ),
            ) as JsonObject + patch + ("photoSha256" to asJsonString(photo))
            else -> payload + patch + ("photoSha256" to asJsonString(photo))
        }

        // Номер нормализуется при записи; нераспознанный оставляет прежние значения.
        val number = (merged["vin"] as? JsonPrimitive)?.contentOrNull
        val vin = recognizedNumber(number)
        // An unrecognized number on an existing car takes its value from `previousFullVin()` of
        // the stored data; on a new car `lastVehicleNumber` is not set here at all.
        val continuation = if (vin == null && previous != null) previous.previousFullVin() else vin
        // `lastFullVin` moves only when the recognized key is a full VIN; a short or unrecognized
        // number keeps the stored one.
        val continuationVin = vin?.takeIf { isFullVin(it) } ?: previous?.lastFullVin

        val out = buildJsonObject {
            for ((name, value) in merged) put(name, value)
            if (continuation != null) put("lastVehicleNumber", continuation)
            if (continuationVin != null) put("lastFullVin", continuationVin)
        }
        // The old photo's blob is dropped only on an explicit photo edit; `distinct()` keeps one
        // entry when the new hash equals one already kept.
        val kept = old?.blobs.orEmpty().filterNot { photoEdited && it == previous?.photoSha256 }
        out to (kept + listOfNotNull(photo)).distinct()
    }

    // Номер регистрации пишется в той же транзакции, что и машина.
    val ops = listOf(vehicle) + listOfNotNull(registrationEdit(id, registration))
    // The car's edit is first in `ops`, so `first()` is its result.
    return checkNotNull(updateTogether(ops).first().toVehicle())
}

/** Ключ номера, если номер распознан, иначе null. */
internal fun recognizedNumber(number: String?): String? =
    number?.takeIf { ownerNumberKind(it) != VinDecoder.Kind.UNRECOGNIZED }?.let(::ownerNumberKey)

/** Пробег только растёт: меньшее или равное значение запись не меняет. */
suspend fun LocalRecords.raiseVehicleMileage(id: String, mileageKm: Int): Vehicle {
    require(mileageKm >= 0)
    return checkNotNull(update("vehicle", id) { old ->
        val info = checkNotNull(old?.toVehicle())
        val payload = checkNotNull(old?.payload)
        // A missing mileage takes the given value. Stored 12000 and given 11500 stays 12000, and
        // the payload is returned untouched.
        val raised = info.info.mileageKm?.let { maxOf(it, mileageKm) } ?: mileageKm
        val patched = if (raised == info.info.mileageKm) payload else JsonObject(payload + ("mileageKm" to JsonPrimitive(raised)))
        patched to checkNotNull(old).blobs
    }.toVehicle())
}

/**
 * A cleared photo is written as an explicit JSON null so it replaces the stored hash.
 */
private fun asJsonString(value: String?): JsonPrimitive = value?.let(::JsonPrimitive) ?: JsonNull

/**
 * Пустой список отметок пишется как `null`, а не `[]`.
 */
suspend fun LocalRecords.updateBodyMark(id: String, zone: BodyZone, mark: BodyMark?) {
    update("vehicle", id) { old ->
        val current = checkNotNull(old?.toVehicle()).info.marks().associateBy { it.zone }.toMutableMap()
        if (mark == null) current.remove(zone) else current[zone] = mark
        val updated = BodyZone.entries.mapNotNull { current[it] }
        // Отметки лежат в порядке `BodyZone.entries`, а не в порядке правок.
        JsonObject(checkNotNull(old?.payload) + ("bodyMarks" to if (updated.isEmpty()) JsonNull else encodeBook(updated, BodyMark.serializer()))) to checkNotNull(old).blobs
    }
}

/**
 * Одна полоса на слой: новая заменяет прежнюю с тем же id (без учёта регистра),
 * `null` просто снимает её.
 */
suspend fun LocalRecords.updateProtection(id: String, layerId: String, layer: ProtectionLayer?) {
    update("vehicle", id) { old ->
        val current = checkNotNull(old?.toVehicle()).info.layers()
        // A replaced layer moves to the end of the list; its old position is not kept.
        val updated = current.filterNot { it.id.equals(layerId, ignoreCase = true) } + listOfNotNull(layer)
        JsonObject(checkNotNull(old?.payload) + ("protection" to if (updated.isEmpty()) JsonNull else encodeBook(updated, ProtectionLayer.serializer()))) to checkNotNull(old).blobs
    }
}

/** null, если номер регистрации не записан. */
fun SyncRecord?.vehicleRegistration(): VehicleRegistration? {
    // A registration without `number` gives null even if `vehicleId` is set.
    val registration = ((this?.payload?.get("meta") as? JsonObject)?.get("registration") as? JsonObject) ?: return null
    return VehicleRegistration(
        (registration["number"] as? JsonPrimitive)?.contentOrNull ?: return null,
        (registration["vehicleId"] as? JsonPrimitive)?.contentOrNull,
    )
}

/** Номер регистрации машины [vehicleId] (null — новой), как его сопоставляют бумаги; пустой, если номер чужой. */
suspend fun LocalRecords.registrationNumber(vehicleId: String?): String {
    val stored = get(DOCUMENTS_KIND, RecordKinds.headerId(DOCUMENTS_KIND)).vehicleRegistration() ?: return ""
    return stored.number.takeIf { registrationMatches(stored.vehicleId, vehicleId, list("vehicle").firstOrNull()?.id) }.orEmpty()
}

/**
 * Номер нормализуется: пробелы схлопываются, буквы в верхнем регистре, не длиннее 20 символов.
 * Пустой номер правки не даёт.
 */
private fun registrationEdit(vehicleId: String, number: String?): RecordEdit? {
    // "a123  bc 77 " becomes "A123 BC 77".
    val plate = number.orEmpty().trim().replace(Regex("\\s+"), " ").uppercase().take(20)
    if (plate.isEmpty()) return null
    // There is one header documents record, so saving another car overwrites the number and
    // `vehicleId` points at the car saved last.
    return RecordEdit(DOCUMENTS_KIND, RecordKinds.headerId(DOCUMENTS_KIND)) { old ->
        val payload = old?.payload ?: emptyMap()
        val meta = (payload["meta"] as? JsonObject) ?: emptyMap()
        val registration = (meta["registration"] as? JsonObject) ?: emptyMap()
        buildJsonObject {
            for ((name, value) in payload) put(name, value)
            // `files` is always present, an empty object when the record had none.
            put("files", payload["files"] ?: JsonObject(emptyMap()))
            put(
                "meta",
                JsonObject(meta + (
                    "registration" to JsonObject(registration + ("number" to JsonPrimitive(plate)) + ("vehicleId" to JsonPrimitive(vehicleId)))
                )),
            )
        } to (old?.blobs ?: emptyList())
    }
}

/** Книга — Base64 от JSON-списка; пустое или битое значение даёт пустой список. */
internal fun <T> decodeBook(value: String?, serializer: KSerializer<T>): List<T> {
    if (value.isNullOrEmpty()) return emptyList()
    return try {
        apiJson.decodeFromString(ListSerializer(serializer), Base64.getDecoder().decode(value).decodeToString())
    } catch (wrong: IllegalArgumentException) {
        emptyList()
    }
}

/**
 * `vehicleJson` writes default values of each entry too.
 */
private fun <T> encodeBook(value: List<T>, serializer: KSerializer<T>): JsonPrimitive =
    JsonPrimitive(Base64.getEncoder().encodeToString(vehicleJson.encodeToString(ListSerializer(serializer), value).encodeToByteArray()))
