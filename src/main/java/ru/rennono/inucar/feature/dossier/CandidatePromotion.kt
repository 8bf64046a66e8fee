/*
 * Turns a dossier purchase candidate into a garage vehicle record. applyCandidateToVehicle merges
 * the candidate's identity facts and VIN into a vehicle JSON payload, and clears the model fields
 * when the owner VIN changes. promoteCandidate reads the candidate, picks the target vehicle id,
 * then in one updateTogether call re-checks the candidate, writes the vehicle and stores the
 * candidate under the dossier header's meta.owned. It then deletes the candidate. A candidate
 * counts as current only when its purpose is purchaseCandidate and fewer than 30 days have passed
 * since its createdAt.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Duration
import java.time.Instant
import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.toVehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.garage.normalizeOwnerVin
import ru.rennono.inucar.feature.garage.previousFullOwnerVin
import ru.rennono.inucar.feature.garage.switchedOwnerVin

/**
 * Накладывает поля кандидата [candidate] на существующий `vehicle`-payload
 * [previous] (или создаёт новый). VIN кандидата записывается в `vin`,
 * `lastFullVin` и `lastVehicleNumber`.
 */
fun applyCandidateToVehicle(
    previous: JsonObject?,
    candidate: JsonObject,
    now: Instant,
): JsonObject {
    // A candidate without a vin fails here with IllegalStateException.
    val candidateVin = checkNotNull(candidate.textAt("vin"))
    val foreignVin = previous?.textAt("vin").orEmpty()
    // An existing payload may be reused only if it has no VIN or the same normalized VIN;
    // otherwise the check throws.
    check(foreignVin.isBlank() || normalizeOwnerVin(foreignVin) == normalizeOwnerVin(candidateVin))

    // Факты раздела identity кандидата (метка → значение).
    val externalFacts = (candidate.arrayAt("sections") ?: emptyList())
        .mapNotNull { (it as? JsonObject)?.takeIf { sec -> sec.textAt("kind") == "identity" } }
        .firstOrNull()
        ?.arrayAt("entries")
        ?.mapNotNull { entry ->
            val obj = entry as? JsonObject ?: return@mapNotNull null
            // Entries missing a label or value are dropped; if a label repeats, toMap keeps the
            // last value.
            val entryLabel = obj.textAt("label") ?: return@mapNotNull null
            val entryValue = obj.textAt("value") ?: return@mapNotNull null
            // Значения, полученные декодером VIN, не учитываются.
            if (obj.objectAt("provenance")?.textAt("sourceId") == "vin-decode") null
            else entryLabel to entryValue
        }
        .orEmpty()
        .toMap()

    // A fresh payload starts with only the schema marker v=1 and the creation time in epoch
    // milliseconds.
    val now0 = previous ?: JsonObject(
        mapOf(
            "v" to JsonPrimitive(1),
            "createdAtMs" to JsonPrimitive(now.toEpochMilli()),
        ),
    )

    // При смене VIN поля модели сбрасываются, чтобы не унаследовать данные прежней машины.
    val dated = switchedOwnerVin(
        previousFullOwnerVin(foreignVin, now0.textAt("lastVehicleNumber") ?: now0.textAt("lastFullVin")),
        candidateVin,
    )
    // Text fields are cleared to empty strings and numeric ones to JsonNull, so the autofill below
    // can still fill them.
    val cleared = if (dated) {
        JsonObject(
            now0 + mapOf(
                "brand" to JsonPrimitive(""),
                "modelName" to JsonPrimitive(""),
                "generation" to JsonPrimitive(""),
                "bodyStyleRaw" to JsonPrimitive(""),
                "year" to JsonNull,
                "engineLiters" to JsonNull,
                "mileageKm" to JsonNull,
            ),
        )
    } else {
        now0
    }

    // Автозаполнение по фактам кандидата; предполагаемый год не записывается.
    val withVpic = cleared + vpicAutofill(externalFacts, cleared).toMutableMap().apply {
        // When the facts contain this particular label, the autofilled year is removed, and year
        // keeps the value it has in cleared.
        if (externalFacts.containsKey("\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u044b\u0439 \u0433\u043e\u0434")) remove("year")
    }
    // These three keys are added last, so they override anything autofill produced.
    val copy = withVpic + listOf("vin", "lastFullVin", "lastVehicleNumber").associateWith { JsonPrimitive(candidateVin) }
    return JsonObject(copy)
}

/**
 * Переводит кандидата [candidateId] в «мой гараж». Внутри [LocalRecords.updateTogether]
 * кандидат перечитывается, и перевод выполняется, только если он всё ещё актуален и
 * совпадает с прочитанным снимком. Машина ищется по VIN; иначе занимается первая машина
 * без VIN; иначе создаётся новая со стабильным UUID. После перевода кандидат удаляется.
 * Возврат — уже сохранённый vehicle.
 */
suspend fun LocalRecords.promoteCandidate(candidateId: String): Vehicle {
    val context = coroutineContext
    val dossierKind = RecordKinds.item("dossier", "candidates")
    // Предварительное чтение нужно для выбора машины; проверка кандидата
    // повторяется ниже внутри updateTogether.
    val initialRow = get(dossierKind, candidateId)
    // A missing row, a null payload or a payload without an item object all end in the
    // checkNotNull failure below.
    val initialPayload = initialRow?.payload
    val initialCandidate = if (initialRow == null || initialPayload == null) {
        null
    } else {
        initialPayload.objectAt("item")
    }
    val item = checkNotNull(initialCandidate)
    val candidateVin = checkNotNull(item.textAt("vin"))

    val vehicles = list("vehicle").mapNotNull { it.toVehicle() }
    // A vehicle whose VIN matches takes priority over an empty vehicle.
    val existingById = vehicles.firstOrNull { normalizeOwnerVin(it.info.vin.orEmpty()) == normalizeOwnerVin(candidateVin) }
    // Первая машина без VIN занимается кандидатом вместо создания новой.
    val emptyExisting = vehicles.firstOrNull { it.info.vin.isNullOrBlank() }
    // nameUUIDFromBytes gives the same UUID for the same candidateId, so a repeated promotion
    // targets the same new record.
    val vehicleId = existingById?.id ?: emptyExisting?.id ?: UUID.nameUUIDFromBytes("garage:$candidateId".encodeToByteArray()).toString()
    val now = Instant.now()
    val recommendationId = RecordKinds.headerId("dossier")
    val result = updateTogether(
        listOf(
            RecordEdit(dossierKind, candidateId) {
                // Uses the caller's captured coroutine context, so a cancelled caller aborts the
                // edit.
                context.ensureActive()
                val payload = checkNotNull(it?.payload)
                val current = checkNotNull(payload.objectAt("item"))
                // Aborts the whole update if the candidate expired or changed since the first
                // read; otherwise the candidate payload is written back unchanged.
                check(isCurrentCandidate(current, now) && current == item)
                payload to it!!.blobs
            },
            RecordEdit("vehicle", vehicleId) {
                context.ensureActive()
                // If an existing or empty vehicle was chosen, it must still exist; only a newly
                // generated id may be absent.
                check((existingById == null && emptyExisting == null) || it != null)
                applyCandidateToVehicle(it?.payload, item, now) to (it?.blobs ?: emptyList())
            },
            RecordEdit("dossier", recommendationId) {
                context.ensureActive()
                val payload = it?.payload
                // The candidate is stored with purpose overwritten to owned, alongside any other
                // meta entries, and files is always present afterward.
                val meta = JsonObject(item + ("purpose" to JsonPrimitive("owned")))
                val withMeta = (payload ?: emptyMap()) + ("meta" to JsonObject((payload?.objectAt("meta") ?: emptyMap()) + ("owned" to meta)))
                JsonObject(withMeta + ("files" to (payload?.objectAt("files") ?: JsonObject(emptyMap())))) to (it?.blobs ?: emptyList())
            },
        ),
    )
    // The deletion runs only after updateTogether returns, as a separate step outside that call.
    delete(dossierKind, candidateId)
    // Index 1 refers to the vehicle edit, which relies on the results following the order of the
    // edits.
    return checkNotNull(result[1].toVehicle())
}

/**
 * Expiry is createdAt plus 30 days; an unparsable createdAt or an overflowing addition gives null.
 */
internal fun candidateExpiry(item: JsonObject): Instant? = checkedTime(item.textAt("createdAt"))?.let { created ->
    runCatching { created.plus(Duration.ofDays(30)) }.getOrNull()
}

/**
 * When expiry equals now, isAfter is false, so the candidate is already not current.
 */
fun isCurrentCandidate(item: JsonObject, now: Instant): Boolean {
    if (item.textAt("purpose") != "purchaseCandidate") return false
    val expiry = candidateExpiry(item) ?: return false
    return expiry.isAfter(now)
}

/**
 * A null ownedId excludes nothing beyond items that have no id.
 */
fun isVisibleCandidate(item: JsonObject, ownedId: String?, now: Instant): Boolean =
    item.textAt("id") != null && item.textAt("id") != ownedId &&
        isCurrentCandidate(item, now)
