/*
 * Holds repair form values as text, detects unsaved edits and builds the JSON object to save,
 * either every field or only those changed from a baseline. Dates are compared by calendar day in
 * the given zone, so two instants on the same local day count as unchanged. When hasDate is set,
 * date must be ISO instant text, or Instant.parse throws.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Черновик формы ремонта: строки как в полях — для сохранения только изменённого. */
data class RepairDraft(val status: String, val mileage: String, val hasDate: Boolean, val date: String, val note: String) {
    /** Есть ли несохранённые правки относительно [original]. */
    fun differsFrom(original: RepairDraft, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        status != original.status ||
            mileage != original.mileage ||
            hasDate != original.hasDate ||
            (hasDate && localDate(date, zone) != localDate(original.date, zone)) ||
            note != original.note

    /**
     * Two instants a few hours apart on the same local day return equal dates here.
     */
    private fun localDate(value: String, zone: ZoneId): LocalDate =
        Instant.parse(value).atZone(zone).toLocalDate()

    /**
     * Поля для сохранения: без [baseline] — все, иначе только те, что отличаются от [baseline].
     */
    fun fieldsToSave(kind: RepairKind, vehicleId: String?, baseline: RepairDraft?, zone: ZoneId): JsonObject {
        val current = fields(kind, vehicleId)
        // Without a baseline every field is sent, with nulls as JSON null.
        if (baseline == null) return current
        val original = baseline.fields(kind, vehicleId)
        // Both objects come from fields(), so they share keys, and vehicleID and kind, taken from
        // the arguments, never differ.
        val diff = current.filterTo(mutableMapOf()) { (key, value) -> original[key] != value }
        // Тот же локальный день — дата не считается изменённой.
        if (hasDate && baseline.hasDate && localDate(date, zone) == localDate(baseline.date, zone)) {
            // The raw strings may differ in time of day while the local day is the same.
            diff.remove("performedAt")
        }
        return JsonObject(diff)
    }

    private fun fields(kind: RepairKind, vehicleId: String?): JsonObject =
        buildJsonObject {
            put("vehicleID", vehicleId)
            put("kind", kind.name)
            put("status", status)
            // Non-numeric text such as "12a" is sent as null.
            put("mileageKm", mileage.toIntOrNull())
            put("performedAt", if (hasDate) date else null)
            put("note", note.cleaned(200))
        }

    companion object {
        /**
         * A null item gives status unknown, empty mileage, no date and defaultDate as the date.
         */
        fun read(item: JsonObject?, defaultDate: String): RepairDraft {
            val hasDate = item?.instant("performedAt") != null
            return RepairDraft(
                status = item?.text("status") ?: RepairStatus.unknown.name,
                mileage = item?.int("mileageKm")?.toString().orEmpty(),
                hasDate = hasDate,
                date = item?.instant("performedAt")?.toString() ?: defaultDate,
                note = item?.text("note").orEmpty(),
            )
        }
    }
}
