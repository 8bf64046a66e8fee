/*
 * Reads service book sections from local records as decoded ServiceBook snapshots, and writes
 * rows, service plans and vehicle mileage back as RecordEdit lambdas. Each lambda receives the
 * stored record, or null, and returns a new payload paired with its blobs. Edits that must land
 * together go into one updateTogether call. Service plans live in the section header's "meta"
 * object under "plans", matched to vehicles through sameVehicle.
 */
package ru.rennono.inucar.feature.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.RecordEdit
import ru.rennono.inucar.data.sync.RecordKinds

/**
 * Shared read/write logic for service book sections. Mileage updates go into the same
 * transaction as the record, and service plans are kept in the section metadata.
 */
class ServiceBooks(val local: LocalRecords) {
    /**
     * flowOn moves the upstream observeSection and decodeServiceBook work onto
     * Dispatchers.Default, away from the collector's dispatcher.
     */
    fun observe(section: String): Flow<ServiceBook> =
        local.observeSection(section).map { decodeServiceBook(section, it) }.flowOn(Dispatchers.Default)
    suspend fun read(section: String): ServiceBook = decodeServiceBook(section, local.section(section))

    /** Creates or edits a row; optionally raises the vehicle's mileage in the same transaction. */
    suspend fun save(
        list: BookList,
        id: String,
        existing: Boolean,
        fields: JsonObject,
        updateOdometer: Boolean = false,
    ) {
        read(list.section)
        val target = RecordEdit(list.kind, id) { current ->
            check(!existing || current != null) { "Check failed." }
            val base = current?.let { list.decodeRow(it).item }.orEmpty()
            // Later maps win: fields override stored values, but id stays the stored one, else the
            // id argument. Stored {"id":"a","note":"x"} plus fields {"id":"b","note":"y"} gives
            // {"id":"a","note":"y"}.
            val item = base + fields +
                mapOf("id" to (base["id"] ?: JsonPrimitive(id)))
            val itemJson = JsonObject(item)
            // Validation runs on the merged item, not only on the incoming fields.
            list.validateItem(itemJson)
            // Other payload keys survive, "files" is kept or started empty, and blobs are carried
            // over unchanged.
            JsonObject(
                (current?.payload.orEmpty()) +
                    mapOf(
                        "key" to JsonPrimitive(list.key),
                        "item" to itemJson,
                        "files" to (current?.payload?.get("files") ?: JsonObject(emptyMap())),
                    ),
            ) to (current?.blobs ?: emptyList())
        }
        // When requested, the vehicle's mileage is raised in the same transaction.
        val vehicleId = if (updateOdometer) fields.text("vehicleID") else null
        val mileage = if (updateOdometer) fields.int("mileageKm") else null
        // Mileage is only touched when fields carry both a vehicle id and a mileage, and that vehicle is stored.
        val mileageTarget = if (vehicleId != null && mileage != null && local.get("vehicle", vehicleId) != null) mileageEdit(vehicleId, mileage) else null
        // listOfNotNull drops the mileage edit when it was not built, so only the row is written.
        local.updateTogether(listOfNotNull(target, mileageTarget))
    }

    /** Deletes the row from its list. */
    suspend fun remove(list: BookList, id: String) {
        read(list.section)
        local.delete(list.kind, id)
    }

    suspend fun savePlan(plan: ServicePlan) {
        read("service")
        updateMeta("service") { meta ->
            val old = meta.array("plans")
            val current = old.firstOrNull { sameVehicle(it.jsonObject.text("vehicleID"), plan.vehicleId) }?.jsonObject
            // The six schedule keys are removed before merging, so a key absent from
            // plan.payload() does not linger from the old plan; other keys are kept.
            val payload = JsonObject(
                current.orEmpty() -
                    setOf("vehicleID", "mode", "intervalKm", "intervalMonths", "exactKm", "exactDate") +
                    plan.payload(),
            )
            // Every plan matching the vehicle is dropped, and the merged plan is appended at the
            // end.
            JsonObject(meta + ("plans" to JsonArray(old.filterNot { sameVehicle(it.jsonObject.text("vehicleID"), plan.vehicleId) } + payload)))
        }
    }

    /**
     * Assigns rows without a vehicle to [vehicleId]. In the service section the plan without
     * a vehicle is moved to [vehicleId] unless that vehicle already has its own plan.
     */
    suspend fun bind(section: String, vehicleId: String) {
        val snapshot = read(section)
        val edits = snapshot.rows.filter { it.vehicleId == null }.mapNotNull { row ->
            val list = serviceLists.first { it.kind == row.record.kind }
            // Rows no longer in storage are skipped, not created.
            local.get(list.kind, row.id)?.let {
                RecordEdit(list.kind, row.id) { current ->
                    val rowData = list.decodeRow(checkNotNull(current))
                    // vehicleId is checked again on the stored record, so a row bound in the
                    // meantime keeps its vehicle.
                    JsonObject(checkNotNull(current.payload) + if (rowData.vehicleId == null) mapOf(
                        "item" to JsonObject(rowData.item + mapOf("vehicleID" to JsonPrimitive(vehicleId)))
                    ) else emptyMap()) to current.blobs
                }
            }
        }
        val planEdit = if (section == "service" && snapshot.plan(null) != null) metaEdit(section) { meta ->
            val plans = meta.array("plans")
            // All plans without a vehicle are dropped, and at most the first is re-added. With
            // plans [null, "v1"], binding "v1" gives ["v1"], and binding "v2" gives ["v1", "v2"].
            val bound = plans.filter { it.jsonObject.text("vehicleID") != null }
            val default = plans.firstOrNull { it.jsonObject.text("vehicleID") == null }?.jsonObject
            val exists = bound.any { sameVehicle(it.jsonObject.text("vehicleID"), vehicleId) }
            val plan = if (exists) null else default?.let { JsonObject(it + ("vehicleID" to JsonPrimitive(vehicleId))) }
            JsonObject(meta + ("plans" to JsonArray(bound + listOfNotNull(plan))))
        } else null
        val all = edits + listOfNotNull(planEdit)
        // Nothing is written when there is neither a row nor a plan to change.
        if (all.isNotEmpty()) local.updateTogether(all)
    }

    suspend fun raiseMileage(vehicleId: String?, km: Int?) {
        if (vehicleId == null || km == null) return
        local.get("vehicle", vehicleId)?.let { local.updateTogether(listOf(mileageEdit(vehicleId, km))) }
    }

    /**
     * Mileage only rises: with 12000 stored, 11500 leaves it as is and 12500 replaces it. A
     * missing record or payload fails checkNotNull, so callers first confirm that the vehicle
     * exists.
     */
    private fun mileageEdit(vehicleId: String, km: Int) = RecordEdit("vehicle", vehicleId) { current ->
        val old = checkNotNull(checkNotNull(current).payload)
        val stored = old.int("mileageKm")
        JsonObject(old + if (stored == null || km > stored) mapOf("mileageKm" to JsonPrimitive(km)) else emptyMap()) to current.blobs
    }

    private suspend fun updateMeta(section: String, edit: (JsonObject) -> JsonObject) {
        local.updateTogether(listOf(metaEdit(section, edit)))
    }

    /**
     * Meta lives in the section's header record; if there is none, the edit starts from
     * defaultMeta. An existing payload without "meta" makes getValue throw.
     */
    private fun metaEdit(section: String, edit: (JsonObject) -> JsonObject) = RecordEdit(section, RecordKinds.headerId(section)) { current ->
        val old = current?.payload.orEmpty()
        val meta = edit(if (current == null) defaultMeta(section) else old.getValue("meta").jsonObject)
        JsonObject(old + mapOf("meta" to meta, "files" to (old["files"] ?: JsonObject(emptyMap())))) to (current?.blobs ?: emptyList())
    }

}
