/*
 * Reads and edits a vehicle's paperwork kept in local records: a documents header holding road
 * papers (registration and policy), manual work orders, warranty protections and signed contracts.
 * observe combines five record streams into one PapersLoad and matches registration and dossier
 * data to the selected vehicle, and any uncaught error becomes Unreadable. Each write runs inside
 * local.update, whose closure re-reads the stored record and uses require to throw on stale or
 * mismatched input. Attachments are first stored as private blobs by stageAttachment, and the
 * resulting Replace edit is then passed to a save.
 */
package ru.rennono.inucar.feature.papers.documents

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.data.sync.RecordKinds

/**
 * vehicleId may be null, meaning no vehicle is selected; registrations then store JSON null and
 * new policies get no vehicle id.
 */
class PapersRepository(
    val local: LocalRecords,
    private val vehicleId: String?
) {
    /**
     * One header record under "documents" holds both road papers; saveRoad and deleteRoad always
     * update this id.
     */
    private val headerId = RecordKinds.headerId("documents")
    private val manualKind = RecordKinds.item("documents", "manualWorkOrders")

    /**
     * Errors from service-records become an empty list, so only the other sources can turn the
     * whole load Unreadable; contracts are read only when requested and an account id exists.
     */
    fun observe(includeContracts: Boolean = true): Flow<PapersLoad> = combine(
        local.observeSection("documents"),
        local.observeVehicles(),
        local.observe("dossier"),
        local.observe("service-records").catch { emit(emptyList()) },
        if (includeContracts && local.accountId != null) local.observe("contracts-contracts")
        else flowOf(emptyList())
    ) { documents, vehicles, dossiers, service, contracts ->
        val vehicle = vehicles.firstOrNull { it.id.equals(vehicleId, ignoreCase = true) }
        val header = documents.firstOrNull { it.kind == "documents" && it.id == headerId }
        val registration = header.road(RoadType.REGISTRATION)
        // The registration's stored vehicleId is compared with the selected id, with the first
        // stored vehicle passed as a fallback.
        val matches = registrationMatches((registration?.fields).textAt("vehicleId"), vehicleId, vehicles.firstOrNull()?.id)
        val dossier = dossiers.firstOrNull { it.id == RecordKinds.headerId("dossier") }
        val owned = (dossier?.payload).objectAt("meta").objectAt("owned")
        // Without a selected vehicle the dossier's own VIN is used.
        val vin = vehicle?.info?.vin ?: owned.textAt("vin").takeIf { vehicleId == null }
        // singleOrNull gives null when there are zero or several vehicles, so service rows get no
        // fallback vehicle in those cases.
        val rows = orderRows(documents + contracts, vehicleId, vin) +
            serviceOrderRows(service, vehicleId, vehicles.singleOrNull()?.id)
        // A registration is shown only when it matches; otherwise the next flag reports one stored
        // for another vehicle. Dossier data is shown only when its VIN equals the resolved VIN,
        // ignoring case.
        PapersLoad.Read(
            PapersBook(
                vehicle,
                owned?.takeIf { !vin.isNullOrBlank() && vin.equals(it.textAt("vin"), ignoreCase = true) },
                registration.takeIf { matches },
                registration != null && !matches,
                header.road(RoadType.POLICY),
                rows,
                vehicles.firstOrNull()?.id
            )
        ) as PapersLoad
    }.catch { emit(PapersLoad.Unreadable) }

    /**
     * A null file or missing sha yields a single null, and blob read errors also emit null.
     */
    fun attachment(file: PaperAttachment?): Flow<ByteArray?> =
        file?.sha?.let { sha -> local.blobs.observe(sha).catch { emit(null) } } ?: flowOf(null)

    suspend fun stageAttachment(bytes: ByteArray): AttachmentEdit.Replace {
        // Any content that blobMime does not report as a PDF gets a jpg extension.
        val fileName = "${local.newId()}.${if (blobMime(bytes) == "application/pdf") "pdf" else "jpg"}"
        return AttachmentEdit.Replace(fileName, local.blobs.putPrivate(bytes))
    }

    suspend fun saveRoad(type: RoadType, baseline: RoadPaper?, fields: JsonObject, edits: Map<String, AttachmentEdit>) {
        // A registration is checked against the first stored vehicle.
        val vehicles = if (type == RoadType.REGISTRATION) local.list("vehicle") else emptyList()
        local.update("documents", headerId) { record ->
            val current = record.road(type)
            // The stored paper must still have the identity the editor started from, so concurrent
            // changes throw instead of being overwritten.
            require(sameRoadIdentity(type, baseline, current))
            if (type == RoadType.REGISTRATION && current != null) {
                val existingVehicle = current.fields.textAt("vehicleId")
                require(registrationMatches(existingVehicle, vehicleId, vehicles.firstOrNull()?.id))
            }
            val mutable = fields.toMutableMap()
            // Only a newly created policy gets a fresh id and the selected vehicle; an existing
            // one keeps what the fields carry.
            if (type == RoadType.POLICY && current == null) {
                mutable["id"] = JsonPrimitive(local.newId())
                vehicleId?.let { mutable["vehicleId"] = JsonPrimitive(it) }
            }
            // A registration is always rebound to the current selection, or to null when none is
            // selected.
            if (type == RoadType.REGISTRATION) mutable["vehicleId"] = vehicleId?.let { JsonPrimitive(it) } ?: JsonNull
            val edited = editPapersHeader(record, type.key, JsonObject(mutable), edits)
            val saved = edited.first.objectAt("meta").objectAt(type.key)
            // The merged result needs a number or some slot content, so saving an empty paper
            // throws.
            require(hasRoadContent(saved.textAt("number").orEmpty(), type.slots.map { saved.textAt(it) }))
            edited
        }
    }

    suspend fun deleteRoad(type: RoadType, baseline: RoadPaper) {
        local.update("documents", headerId) { record ->
            require(record.road(type)?.fields == baseline.fields)
            editPapersHeader(record, type.key, null, emptyMap())
        }
    }

    suspend fun saveOrder(id: String, editing: Boolean, title: String, date: LocalDate, note: String, edit: AttachmentEdit?) {
        require(documentLine(title, 120).isNotBlank())
        local.update(manualKind, id) { record ->
            require(!editing || record != null)
            val existing = (record?.payload).objectAt("item")
            val item = buildJsonObject {
                put("id", existing.textAt("id") ?: id)
                put("title", documentLine(title, 120))
                /**
                 * The stored date text is kept when it parses to the same date, so an unchanged
                 * date is not rewritten.
                 */
                put("date", existing.textAt("date")?.takeIf { existing.dateAt("date") == date } ?: date.isoDate())
                put("note", note.trim().takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) } ?: JsonNull)
                /**
                 * An existing vehicleID is kept; only new orders take the selected vehicle, and an
                 * edited order without one stays null.
                 */
                put("vehicleID", (existing.textAt("vehicleID") ?: vehicleId.takeIf { !editing })?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            editWorkOrder(record, "manualWorkOrders", item, "attachmentFileName", edit)
        }
    }

    suspend fun saveWarranty(row: OrdersRow, kind: String, covers: String, date: LocalDate, months: Int, number: String, edit: AttachmentEdit?) {
        require(row.warranty)
        local.update("documents-protections", row.record.id) { record ->
            val existing = requireNotNull((record?.payload).objectAt("item"))
            // A kind outside warrantyKinds is accepted only if it equals the stored kind.
            require(kind in warrantyKinds || kind == existing.textAt("kind"))
            // The range is inclusive, so 0 and 240 months are both allowed.
            require(months in 0..240)
            val item = buildJsonObject {
                put("id", existing.textAt("id") ?: row.record.id)
                put("kind", kind)
                put("covers", documentLine(covers, 120))
                put("performedAt", existing.textAt("performedAt")?.takeIf { existing.dateAt("performedAt") == date } ?: date.isoDate())
                put("warrantyMonths", months)
                /**
                 * A blank number after documentCode is stored as JSON null.
                 */
                put("documentNumber", documentCode(number, 24).takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            editWorkOrder(record, "protections", item, "photoFileName", edit)
        }
    }

    suspend fun removeWarranty(row: OrdersRow) {
        require(row.warranty)
        local.delete("documents-protections", row.record.id)
    }

    suspend fun removeContract(row: OrdersRow) {
        // Only signed contracts can be removed, and only when an account id is present.
        require(row.signed && local.accountId != null)
        local.delete("contracts-contracts", row.record.id)
    }
}
