/*
 * Derives document views from locally synced records: policy end dates as flows, order lists for
 * contracts, manual work orders, warranties and service attachments, and short texts for signed
 * orders. The policy is read from the header record of the documents kind, turned into a road
 * paper by road, and gives an end date only when registrationMatches accepts its vehicle.
 * editWorkOrder rebuilds one attachment slot of a work order and returns the new payload together
 * with the blob hashes to keep. Order lists drop deleted records and records of other kinds or
 * vehicles before sorting; service rows with an unparseable date sort last.
 */
package ru.rennono.inucar.feature.papers.documents

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.account.AppLanguage

/**
 * One of the three kinds orderRows accepts; the manual work order kind there is written as a
 * literal.
 */
const val CONTRACTS_KIND = "contracts-contracts"
/**
 * Kind whose header record, found by RecordKinds.headerId, holds the policy.
 */
private const val DOCUMENTS = "documents"
private const val MANUAL_ORDERS = "manualWorkOrders"
private const val PROTECTIONS = "protections"
/**
 * The only kind serviceOrderRows turns into rows.
 */
private const val SERVICE_KIND = "service-records"
private const val WARRANTY_KIND = "documents-protections"

/** Enddatum der Police aus dem Dokumentenkopf. */
fun LocalRecords.observePolicyEndDate(): Flow<LocalDate?> =
    observe(DOCUMENTS).map { it.firstOrNull { rec -> rec.id == RecordKinds.headerId(DOCUMENTS) }.road(RoadType.POLICY)?.fields.dateAt("endDate") }

/** Enddatum der Police, nur wenn sie zum angegebenen Fahrzeug gehört. */
fun LocalRecords.observeVehiclePolicyEndDate(vehicleId: String?): Flow<LocalDate?> =
    combine(observe(DOCUMENTS), this.observeVehicles()) { rows, vehicles ->
        val policy = rows.firstOrNull { it.id == RecordKinds.headerId(DOCUMENTS) }.road(RoadType.POLICY)
        // The latest vehicle is the first element of the observed vehicle list, and a new value is
        // emitted whenever either flow emits.
        policyEndDateForVehicle(policy?.fields, vehicleId, vehicles.firstOrNull()?.id)
    }

/**
 * Yields null when the policy is null, when registrationMatches rejects it, or when dateAt finds
 * no end date.
 */
fun policyEndDateForVehicle(policy: kotlinx.serialization.json.JsonObject?, vehicleId: String?, latestVehicleId: String?) : LocalDate? = policy?.takeIf { registrationMatches(it.textAt("vehicleId"), vehicleId, latestVehicleId) }?.dateAt("endDate")


/** Prüft, ob die Erinnerung zu dieser Police und zum Fahrzeug passt. */
fun policyReminderMatches(policy: RoadPaper, recordId: String, vehicleId: String?, latestVehicleId: String?): Boolean =
    recordId.equals(policy.routeDocumentId, ignoreCase = true) && registrationMatches(policy.fields.textAt("vehicleId"), vehicleId, latestVehicleId)

/**
 * With duplicate keys, the row earliest in list order wins.
 */
fun List<OrdersRow>.orderByKey(key: String): OrdersRow? = firstOrNull { it.key == key }
/**
 * A null edit keeps the attachment named in the slot, Remove clears it, and Replace points the
 * slot at the new name and hash.
 */
internal fun editWorkOrder(previous: SyncRecord?, key: String, changes: JsonObject, slot: String, edit: AttachmentEdit?): Pair<JsonObject, List<String>> {
    // With no previous record, both item and old are null and the merge below starts from changes
    // alone.
    val item = (previous?.payload).objectAt("item"); val old = item.textAt(slot)
    val attached = when (edit) { null -> previous.attachment(old); AttachmentEdit.Remove -> null; is AttachmentEdit.Replace -> PaperAttachment(edit.name, edit.sha) }
    // Entries in changes override item, but the slot is written after the merge. For example, item
    // {a:1, photo:"x.jpg"} with changes {a:2} and Remove gives {a:2, photo:null}.
    val next = JsonObject((item.orEmpty() + changes).toMutableMap().also { it[slot] = attached?.name?.let(::JsonPrimitive) ?: JsonNull })
    // The files map is removed so the reference check on the next line sees only the rest of the
    // payload; the key argument replaces any stored key.
    val payloadWithoutBlobs = JsonObject((previous?.payload.orEmpty() + ("item" to next) + ("key" to JsonPrimitive(key))).toMutableMap().apply { remove("files") })
    // Die alte Datei wird nur entfernt, wenn kein anderes Feld mehr auf sie verweist.
    val files = (previous?.payload).objectAt("files").orEmpty().toMutableMap().apply { if (old != null && old !in referencedNames(payloadWithoutBlobs)) remove(old); attached?.let { a -> a.sha?.let { put(a.name, JsonPrimitive(it)) } } }
    // Only primitive string values that match blobShaFormat count, so entries holding anything
    // else add no hash.
    val shas = files.values.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.filter(blobShaFormat::matches)
    // Carries over previous blobs that are not among the previous record's attachment values.
    val oldExtra = previous?.blobs.orEmpty().filter { it !in previous?.attachments.orEmpty().values }
    // distinct drops a hash that appears both in files and among the carried-over blobs.
    return JsonObject(payloadWithoutBlobs + ("files" to JsonObject(files))) to (shas + oldExtra).distinct()
}
/**
 * Two nulls count as the same and one null as different; policies compare by id, other types by
 * vehicleId, ignoring case, and two missing values compare equal.
 */
internal fun sameRoadIdentity(type: RoadType, baseline: RoadPaper?, current: RoadPaper?): Boolean = if (baseline == null || current == null) baseline == current else (if (type == RoadType.POLICY) baseline.fields.textAt("id").equals(current.fields.textAt("id"), true) else baseline.fields.textAt("vehicleId").equals(current.fields.textAt("vehicleId"), true))
/**
 * The return null on a missing meta entry leaves road itself; a found paper is kept only if
 * hasRoadContent accepts its number and the attachment names of all its slots.
 */
internal fun SyncRecord?.road(type: RoadType): RoadPaper? = this?.let { RoadPaper(it.payload.objectAt("meta").objectAt(type.key) ?: return null, it).takeIf { paper -> hasRoadContent(paper.number, type.slots.map { paper.attachment(it)?.name }) } }

/** Vergleichsschlüssel einer VIN: nur Buchstaben und Ziffern, in Großbuchstaben. */
private fun String?.vinKey(): String = orEmpty().uppercase().filter(Char::isLetterOrDigit)

/** Aufträge aus Verträgen, manuellen Arbeitsaufträgen und Garantien; manuelle Aufträge anderer Fahrzeuge werden ausgeblendet. */
fun orderRows(records: List<SyncRecord>, vehicleId: String?, vin: String?): List<OrdersRow> {
    // Signierte Aufträge mit passender VIN zuerst, dann signierte, dann die neuesten.
    val preferredVin = vin.vinKey()
    // For example, "xta-123 45" and "XTA12345" both reduce to the same key; an empty preferred VIN
    // never matches.
    fun OrdersRow.hasVinMatch() = signed && preferredVin.isNotEmpty() && preferredVin == details.textAt("vin").vinKey()
    // Records without an item object are skipped.
    return records.mapNotNull { record -> record.takeIf { !it.deleted && it.kind in setOf(CONTRACTS_KIND, "documents-manualworkorders", WARRANTY_KIND) }?.let { it.payload.objectAt("item") }?.let { OrdersRow(record, it) } }
        .filterNot { it.manual && it.details.textAt("vehicleID") != null && !it.details.textAt("vehicleID").equals(vehicleId, true) }
        .sortedWith(compareByDescending<OrdersRow> { it.hasVinMatch() }.thenByDescending { it.signed }.thenByDescending { it.orderDate() })
}
/**
 * A missing or unparseable date becomes Instant.MIN, so such rows come last in the descending
 * sort.
 */
private fun OrdersRow.orderDate(): Instant = runCatching { Instant.parse(details.textAt(dateKey).orEmpty()) }.getOrDefault(Instant.MIN)

/**
 * Service-Aufträge des Fahrzeugs: eine Zeile je PDF- oder Bild-Anhang eines Service-Eintrags.
 * Neueste zuerst, bei gleichem Datum nach Schlüssel.
 */
fun serviceOrderRows(records: List<SyncRecord>, vehicleId: String?, singleVehicleId: String?): List<OrdersRow> = records.flatMap { record ->
    if (record.kind != SERVICE_KIND || record.deleted) return@flatMap emptyList()
    val python = record.payload.objectAt("item") ?: return@flatMap emptyList()
    // An item without vehicleID is credited to singleVehicleId.
    val authored = python.textAt("vehicleID") ?: singleVehicleId
    // If both sides are null the comparison is true and the record is kept.
    if (!authored.equals(vehicleId, true)) return@flatMap emptyList()
    ((python["attachments"] as? kotlinx.serialization.json.JsonArray).orEmpty()
        .filterIsInstance<JsonObject>()
        .mapNotNull {
            val fileName = it.textAt("fileName")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            // The kind must be exactly "pdf" or "image", with case checked.
            if (it.textAt("kind") !in setOf("pdf", "image")) return@mapNotNull null
            val named = it.textAt("displayName").orEmpty().ifBlank { fileName }
            // The key is the attachment id, or the file name when there is none; the distinctBy
            // below keeps only the first attachment per key within a record.
            OrdersRow(record, JsonObject(python + mapOf("title" to JsonPrimitive(named), "attachmentFileName" to JsonPrimitive(fileName))), it.textAt("id") ?: fileName)
        })
        .distinctBy(OrdersRow::key)
}
    .sortedWith(compareBy<OrdersRow> { it.details.textAt(it.dateKey)?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() } }.reversed().thenBy(OrdersRow::key))

/** Kurzformat für Unterschriftsdaten in Moskauer Zeit; ohne Sprache oder ohne langes Format wird es verwendet. */
private val signedOrderDateFormat = DateTimeFormatter.ofPattern("dd.MM.uuuu").withZone(ZoneId.of("Europe/Moscow"))
/**
 * A signedAt value that does not parse gives null. The long form uses the Moscow calendar day, so
 * 22:30 UTC already falls on the next day there (UTC+3).
 */
fun signedOrderDate(details: JsonObject, language: AppLanguage? = null): String? = details.textAt("signedAt")?.let { raw -> runCatching { Instant.parse(raw) }.map { instant -> language?.let { selected -> instant.atZone(ZoneId.of("Europe/Moscow")).toLocalDate().let { selected.longDate(it) ?: signedOrderDateFormat.format(instant) } } ?: signedOrderDateFormat.format(instant) }.getOrNull() }
/**
 * For example, carTitle "Lada" and plate "A123" give "Lada · A123"; if both are missing or blank,
 * the result is null.
 */
fun signedOrderCar(details: JsonObject): String? = listOfNotNull(details.textAt("carTitle"), details.textAt("plate")).filter(String::isNotBlank).joinToString(" · ").takeIf(String::isNotEmpty)
