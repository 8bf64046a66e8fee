/*
 * Turns VIN information into stored vehicle and dossier records. cacheLocalVehicleFacts writes
 * rows from a local VIN decode into the identity section of the owner dossier. loadVehicleData
 * either reuses the cached identity facts or fetches new ones, then writes the vehicle autofill
 * and the merged dossier through one updateTogether call. cachedIdentityFacts reads those facts
 * back and skips the locally decoded rows. Before each edit, both writers check that the coroutine
 * is still active, that isCurrent still holds and that the stored VIN matches by ownerNumberKey;
 * on any mismatch they throw CancellationException.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.garage.ownerNumberKind
import ru.rennono.inucar.feature.handbook.VinDecoder

/**
 * This is the sourceId put into the provenance of decode rows. Rows that carry it are rebuilt on
 * every rewrite, and cachedIdentityFacts ignores them.
 */
internal const val LOCAL_VIN_SOURCE = "vin-decode"

/**
 * Записывает итог локального разбора VIN в раздел identity досье владельца.
 * Записи других источников и подписи, которые они уже заняли, не перезаписываются.
 */
internal suspend fun cacheLocalVehicleFacts(
    local: LocalRecords,
    vehicleId: String,
    rawVin: String,
    decoded: VinDecoder.Result,
    isCurrent: () -> Boolean,
) {
    // Checks both the captured coroutine context and the caller's isCurrent. It runs at the top of
    // each edit lambda, so a changed scope aborts the edit before any JSON is built.
    fun requireCurrent(context: CoroutineContext, isCurrent: () -> Boolean) {
        context.ensureActive()
        if (!isCurrent()) throw CancellationException("Vehicle scope changed")
    }

    // Writes only when the decoder recognised the number and its normalized form gives the same
    // ownerNumberKey as the raw input.
    if (!decoded.isRecognized || ownerNumberKey(decoded.normalized) != ownerNumberKey(rawVin)) return
    val initialRows = listOfNotNull(
        decoded.country?.let { Triple("Страна", it, null) },
        decoded.manufacturer?.let { Triple("Марка", it, null) },
        decoded.plant?.let { Triple("Завод", it, null) },
        decoded.modelYear?.let { modelYear ->
            val alternative = decoded.alternativeModelYear?.let {
                "Тот же знак означает и $it год: цикл по самому номеру не различить."
            }
            // The note about the other possible year goes into the row's detail field, which stays
            // absent when there is no alternative.
            Triple("Модельный год", modelYear.toString(), alternative)
        },
    )
    // A recognised VIN with country, manufacturer, plant and model year all null gives no rows, so
    // nothing is written.
    if (initialRows.isEmpty()) return
    // Запасной id досье, если у владельца его ещё нет.
    val entryIdPrefix = local.newId()
    val now = Instant.now().toString()
    // The context is captured outside the lambdas, so the checks inside them test this call's
    // coroutine.
    val scopeContext = currentCoroutineContext()
    // The vehicle edit sets this to the stored VIN text and the dossier edit reads it. If the
    // dossier edit runs without the vehicle edit having run, it keeps rawVin.
    var recognizedVin = rawVin
    local.updateTogether(
        listOf(
            RecordEdit("vehicle", vehicleId) { record ->
                requireCurrent(scopeContext, isCurrent)
                // A missing vehicle record or payload aborts the edit with CancellationException.
                val payload = record?.payload ?: throw CancellationException("Vehicle no longer exists")
                val currentVin = payload.textAt("vin").orEmpty()
                if (ownerNumberKey(currentVin) != ownerNumberKey(rawVin)) {
                    throw CancellationException("Vehicle VIN changed")
                }
                // Keeps the stored spelling, which may differ from rawVin in whatever
                // ownerNumberKey ignores.
                recognizedVin = currentVin
                // The vehicle payload is returned unchanged: this edit only validates the record
                // and captures the VIN.
                payload to record.blobs.orEmpty()
            },
            RecordEdit("dossier", RecordKinds.headerId("dossier")) { record ->
                requireCurrent(scopeContext, isCurrent)
                val payload = record?.payload
                val current = payload?.ownedDossier()
                // Досье другого VIN оставляем как есть.
                if (current != null && ownerNumberKey(current.textAt("vin").orEmpty()) != ownerNumberKey(recognizedVin)) {
                    // Returns the stored payload as is. checkNotNull holds because current can
                    // only be non-null when payload is non-null.
                    return@RecordEdit checkNotNull(payload) to record?.blobs.orEmpty()
                }
                val sections = current?.arrayAt("sections").orEmpty().filterIsInstance<JsonObject>()
                val identity = sections.firstOrNull { it.textAt("kind") == "identity" }
                val allEntries = identity?.arrayAt("entries").orEmpty().filterIsInstance<JsonObject>()
                // Earlier decode rows are dropped here and rebuilt below, while rows from every
                // other source are kept.
                val keptEntries = allEntries.filter { it.objectAt("provenance")?.textAt("sourceId") != LOCAL_VIN_SOURCE }
                // A label held by another source blocks the decode row with that label. For
                // example, a Марка row from another source means no decode Марка row is added.
                val preservedLabels = keptEntries.map { it.textAt("label") }.toSet()
                val dossierId = current?.textAt("id") ?: entryIdPrefix
                val provenance = buildJsonObject {
                    put("sourceId", LOCAL_VIN_SOURCE)
                    put("sourceName", "Разбор VIN")
                    put("checkedAt", now)
                }
                val addedEntries = initialRows
                    .filterNot { (label, _, _) -> label in preservedLabels }
                    .map { (label, value, detail) ->
                        // Уже записанная строка разбора с тем же содержимым переиспользуется как есть.
                        allEntries.firstOrNull { entry ->
                            entry.objectAt("provenance")?.textAt("sourceId") == LOCAL_VIN_SOURCE &&
                                entry.textAt("label") == label &&
                                entry.textAt("value") == value &&
                                entry.textAt("detail") == detail
                        } ?: buildJsonObject {
                            // Name-based UUID built from dossierId, source and label. The same
                            // label in the same dossier therefore gets the same id on every
                            // rewrite, even when its value changes.
                            put("id", UUID.nameUUIDFromBytes("$dossierId:${LOCAL_VIN_SOURCE}:$label".encodeToByteArray()).toString())
                            put("label", label)
                            put("value", value)
                            detail?.let { put("detail", it) }
                            put("provenance", provenance)
                        }
                    }
                // Rows from other sources come first, then decode rows in initialRows order:
                // country, manufacturer, plant, model year.
                val entries = JsonArray(keptEntries + addedEntries)
                // When nothing changed, reused entries are equal to the stored ones, so the
                // payload is returned untouched and updatedAt is not bumped.
                if (identity?.arrayAt("entries") == entries && current?.textAt("vin") == recognizedVin) {
                    return@RecordEdit checkNotNull(payload) to record?.blobs.orEmpty()
                }
                val mergedIdentity = buildJsonObject {
                    // Existing identity keys are copied first, and the puts below override them.
                    identity.orEmpty().forEach { (key, value) -> put(key, value) }
                    put("kind", "identity")
                    // A status of available is kept; any other status, or none, becomes partial.
                    if (identity?.textAt("status") != "available") put("status", "partial")
                    // Section provenance from an earlier source is kept; the decode provenance is
                    // used only when there is none.
                    if (identity?.objectAt("provenance") == null) put("provenance", provenance)
                    put("entries", entries)
                }
                val dossier = buildJsonObject {
                    current.orEmpty().forEach { (key, value) -> put(key, value) }
                    put("id", dossierId)
                    put("purpose", "owned")
                    put("vin", recognizedVin)
                    // createdAt is kept, and now is used only for a newly created dossier.
                    put("createdAt", current?.textAt("createdAt") ?: now)
                    put("updatedAt", now)
                    // The identity section is placed first. It is removed from the rest by
                    // reference, so only that exact object is dropped.
                    put("sections", JsonArray(listOf(mergedIdentity) + sections.filterNot { it === identity }))
                }
                // The dossier is stored under meta.owned, and the other meta keys are kept.
                val meta = JsonObject(payload?.objectAt("meta").orEmpty() + ("owned" to dossier))
                // Guarantees that a files key exists, using an empty object when the payload has
                // none.
                JsonObject(
                    payload.orEmpty() + ("meta" to meta) +
                        ("files" to (payload?.objectAt("files") ?: JsonObject(emptyMap()))),
                ) to record?.blobs.orEmpty()
            },
        ),
        isCurrent = { scopeContext.isActive && isCurrent() },
    )
}

/**
 * Загружает данные vPIC для полного VIN. Свежий кэш досье берётся без сети;
 * новые данные записываются в машину и досье одним пакетом, а ошибка загрузки
 * ничего не пишет.
 */
internal suspend fun loadVehicleData(
    local: LocalRecords,
    vehicleId: String,
    vin: String,
    force: Boolean,
    fetch: suspend (String) -> Map<String, String> = VpicSource::facts,
    isCurrent: () -> Boolean = { true },
    allowNetwork: Boolean = true,
): VehicleDataPhase {
    // Same check as in cacheLocalVehicleFacts: context cancellation plus the caller's isCurrent.
    fun requireCurrent(context: CoroutineContext, isCurrent: () -> Boolean) {
        context.ensureActive()
        if (!isCurrent()) throw CancellationException("Vehicle scope changed")
    }

    suspend fun requireCurrentVehicle(
        records: LocalRecords,
        vehicleId: String,
        vin: String,
        context: CoroutineContext,
        isCurrent: () -> Boolean,
    ) {
        // vin is compared as given, so it must already be in ownerNumberKey form for any match.
        val currentVehicle = records.get("vehicle", vehicleId)?.payload
        if (ownerNumberKey(currentVehicle?.textAt("vin").orEmpty()) != vin) {
            throw CancellationException("Vehicle VIN changed")
        }
        requireCurrent(context, isCurrent)
    }

    // Frame numbers are reported as Frame before the full-VIN check runs.
    if (ownerNumberKind(vin) == VinDecoder.Kind.FRAME_NUMBER) return VehicleDataPhase.Frame
    if (!isFullVin(vin)) return VehicleDataPhase.Invalid

    val scopeContext = currentCoroutineContext()
    requireCurrent(scopeContext, isCurrent)
    val dossierId = RecordKinds.headerId("dossier")
    val dossierRecord = local.get("dossier", dossierId)
    val payload = dossierRecord?.payload
    val current = payload?.ownedDossier()
    val currentVin = current?.textAt("vin").orEmpty()
    // The cache is used only when the owned dossier belongs to the same VIN.
    val cached = if (ownerNumberKey(currentVin) == vin) {
        cachedIdentityFacts(payload, vin)
    } else {
        emptyMap()
    }
    // Непустой кэш годится без сети, а с сетью — если он свежий и обновление не запрошено.
    val fresh = cached.isNotEmpty() && if (allowNetwork) {
        // With the network allowed and force true, the cache is never fresh and a fetch always
        // follows.
        !force && hasFreshVpic(payload, vin, Instant.now())
    } else {
        true
    }

    // Checked before fetching, so no request is made for a vehicle whose VIN has already changed.
    requireCurrentVehicle(local, vehicleId, vin, scopeContext, isCurrent)
    val facts = if (fresh) {
        cached
    } else {
        // Offline with no usable cache returns Offline and writes nothing.
        if (!allowNetwork) return VehicleDataPhase.Offline
        try {
            fetch(vin)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }
    // Checked again because the fetch suspends, and the VIN or the screen may change meanwhile.
    requireCurrentVehicle(local, vehicleId, vin, scopeContext, isCurrent)
    // null — сервис не ответил, пустой ответ — по VIN ничего не найдено.
    if (facts == null) return VehicleDataPhase.NoAnswer
    if (facts.isEmpty()) return VehicleDataPhase.NotFound

    // Autofill keys from vpicAutofill override keys of the same name in the payload, because the
    // right side of the map plus wins.
    fun vehicleEdit(record: SyncRecord?): Pair<JsonObject, List<String>> {
        requireCurrent(scopeContext, isCurrent)
        if (record == null) throw CancellationException("Vehicle no longer exists")
        val currentPayload = checkNotNull(record.payload)
        val currentVin = currentPayload.textAt("vin").orEmpty()
        if (ownerNumberKey(currentVin) != vin) {
            throw CancellationException("Vehicle VIN changed")
        }
        return JsonObject(currentPayload + vpicAutofill(facts, currentPayload)) to record.blobs
    }

    val now = Instant.now()
    val entryIdPrefix = local.newId()
    val edits = mutableListOf(RecordEdit("vehicle", vehicleId, ::vehicleEdit))
    // With a fresh cache only the vehicle is autofilled from cached facts, and the dossier is left
    // as stored.
    if (!fresh) {
        edits.add(
            RecordEdit("dossier", dossierId) { record ->
                requireCurrent(scopeContext, isCurrent)
                mergeIdentityDossier(record?.payload, vin, facts, now, entryIdPrefix) to record?.blobs.orEmpty()
            },
        )
    }
    // isCurrent is passed so updateTogether can re-check the scope itself while writing.
    local.updateTogether(edits, isCurrent = {
        scopeContext.isActive && isCurrent()
    })
    // Результат не отдаётся, если за время записи экран сменил машину.
    requireCurrent(scopeContext, isCurrent)
    return VehicleDataPhase.Done
}

/** Факты из раздела identity досье владельца для этого VIN, без строк локального разбора. */
internal fun cachedIdentityFacts(header: JsonObject?, vin: String): Map<String, String> {
    // Returns an empty map for a null header or one without an owned dossier.
    val dossier = header?.ownedDossier() ?: return emptyMap()
    // As above, vin must already be in key form to match.
    if (ownerNumberKey(dossier.textAt("vin").orEmpty()) != vin) return emptyMap()
    return dossier.arrayAt("sections").orEmpty().filterIsInstance<JsonObject>()
        .firstOrNull { it.textAt("kind") == "identity" }
        ?.arrayAt("entries")
        .orEmpty()
        .filterIsInstance<JsonObject>()
        .filter { it.objectAt("provenance")?.textAt("sourceId") != LOCAL_VIN_SOURCE }
        .mapNotNull { entry ->
            val label = entry.textAt("label") ?: return@mapNotNull null
            // Entries missing a label or value are skipped. For duplicate labels, toMap keeps the
            // last value.
            val value = entry.textAt("value") ?: return@mapNotNull null
            label to value
        }
        .toMap()
}
