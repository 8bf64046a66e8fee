/*
 * Builds driver-import data for a europrotocol draft. Policy and registration papers are decoded
 * from the stored documents header, and vehicle and profile fields are trimmed and capped into a
 * EuroDriver. beginEuroDriverImport decides whether a vehicle must be chosen,
 * prepareEuroDriverImport builds the import for that vehicle, and withDriverImport writes the
 * outcome into the draft.
 */
package ru.rennono.inucar.feature.europrotocol

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.registrationMatches

/**
 * Returns null when a requested vehicle id matches no stored vehicle (ignoring case) or when the
 * documents header record is missing; the first listed vehicle's id is the fallback.
 */
suspend fun LocalRecords.euroPapers(
    vehicleId: String?,
    zone: ZoneId
): EuroVehiclePapers? {
    val cars = list("vehicle")
    if (vehicleId != null && cars.none { it.id.equals(vehicleId, ignoreCase = true) }) return null
    val header = get("documents", RecordKinds.headerId("documents"))?.payload ?: return null
    return decodeEuroPapers(
        header = header,
        vehicleId = vehicleId,
        latestVehicleId = cars.firstOrNull()?.id,
        zone = zone
    )
}

fun decodeEuroPapers(
    header: JsonObject,
    vehicleId: String?,
    latestVehicleId: String?,
    zone: ZoneId
): EuroVehiclePapers? {
    // A blank id is rejected outright, while a null id falls back to latestVehicleId.
    if (vehicleId != null && vehicleId.isBlank()) return null
    val meta = header["meta"] as? JsonObject ?: return null
    val selectedVehicle = vehicleId ?: latestVehicleId
    val policy = meta.decodePaper(selectedVehicle, latestVehicleId, "policy")
    // The end date may be stored either as an instant or as a plain ISO date
    val policyEnd = policy?.string("endDate")?.let { value ->
        runCatching { Instant.parse(value).atZone(zone).toLocalDate() }
            .recoverCatching { LocalDate.parse(value) }
            .getOrNull()
            ?.euroPaperDate()
    }
    // The series is prepended only when a number exists: series "AB" with number "123" gives "AB
    // 123", and no number gives null.
    val policyNumber = policy?.run {
        string("number")?.let { number ->
            listOfNotNull(string("series"), number).joinToString(" ")
        }
    }
    val registration = meta.decodePaper(selectedVehicle, latestVehicleId, "registration")
    // Null when the result equals a default-constructed EuroVehiclePapers.
    return EuroVehiclePapers(
        policy?.string("insurer"),
        policyNumber,
        policyEnd,
        registration?.string("number")
    ).takeUnless { it == EuroVehiclePapers() }
}

/**
 * Vehicles with blank ids are ignored: two or more usable vehicles need a choice, one is ready
 * directly, and none gives Ready(null).
 */
fun beginEuroDriverImport(vehicles: List<Vehicle>): EuroDriverImportSelection {
    val available = vehicles.filter { it.id.isNotBlank() }
    return if (available.size > 1) {
        EuroDriverImportSelection.Choose(available)
    } else {
        EuroDriverImportSelection.Ready(available.singleOrNull())
    }
}

suspend fun prepareEuroDriverImport(
    vehicle: Vehicle?,
    profileName: String?,
    isCurrent: () -> Boolean,
    readDocuments: (suspend (String?) -> EuroVehiclePapers?)? = null,
    documentsUnlocked: () -> Boolean = { false }
): EuroDriverImport? {
    val source = vehicle?.takeIf { it.id.isNotBlank() }
    val selectedVehicleId = source?.id
    // When a document reader is supplied, documentsUnlocked must also hold; because it defaults to
    // false, such a call otherwise returns null.
    val active: () -> Boolean = {
        isCurrent() && (readDocuments == null || documentsUnlocked())
    }
    // Cancellation throws here, and a stale or locked request returns null; both checks repeat
    // after readDocuments suspends.
    currentCoroutineContext().ensureActive()
    if (!active()) return null
    val info = source?.info
    // Each field is trimmed and capped, for example the VIN at 17 and the plate at 12.
    val structured = EuroDriver(
        vehicle = info?.makeAndModel.importValue(480),
        plate = info?.plate.importValue(12),
        vin = info?.vin.importValue(17),
        driver = profileName.importValue(480)
    )
    if (readDocuments == null) return EuroDriverImport(structured, selectedVehicleId, active)
    val papers = readDocuments(selectedVehicleId)
    currentCoroutineContext().ensureActive()
    if (!active()) return null
    // Papers are layered over the structured fields when found, and the active predicate is passed
    // on with the result.
    return EuroDriverImport(papers?.applyTo(structured) ?: structured, selectedVehicleId, active)
}

fun EuroDraft.withDriverImport(result: EuroDriverImportOutcome): EuroDraft {
    val imported = updateNotice(notice.copy(a = result.driver, vehicleID = result.vehicleId))
    // archiveVehicleID is set only when the imported vehicle differs from the notice's previous
    // vehicleID.
    return if (result.vehicleId == notice.vehicleID) imported else imported.copy(archiveVehicleID = result.vehicleId)
}

internal val paperDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)

/**
 * Years outside 1901..9999 give null; for example, 2025-03-01 formats as 01.03.2025.
 */
internal fun LocalDate.euroPaperDate(): String? =
    takeIf { it.year in 1901..9999 }?.format(paperDateFormat)

/**
 * Null becomes empty, and trimming happens before euroLimit is applied.
 */
internal fun String?.importValue(limit: Int): String =
    orEmpty().trim().euroLimit(limit)

private fun JsonObject.decodePaper(
    vehicleId: String?,
    latestVehicleId: String?,
    key: String
): JsonObject? {
    val paper = this[key] as? JsonObject ?: return null
    val current = paper["vehicleId"]
    // A vehicleId that is present but neither JSON null nor a string rejects the paper, instead of
    // being read as absent.
    if (current != null && current != JsonNull && !(current is JsonPrimitive && current.isString)) {
        return null
    }
    return paper.takeIf {
        registrationMatches(it.string("vehicleId"), vehicleId, latestVehicleId)
    }
}

/**
 * Only string primitives count, and values that are blank after trimming become null.
 */
private fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
