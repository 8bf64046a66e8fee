/*
 * Maps the "expenses" item of a SyncRecord to an Expense and back. read parses leniently: it
 * replaces unknown or out-of-range values with defaults, but it throws on a bad vehicle ID, a
 * malformed timestamp or a wrong record key. write always emits the same keys that read looks for.
 * edit runs read, applies the change, writes both the old and the new Expense, and copies only the
 * keys that differ into the stored item, so keys that read ignores stay in place. It returns the
 * rebuilt payload together with the record's unchanged blobs.
 */
package ru.rennono.inucar.feature.expenses

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Converts between synced expense records and [Expense].
 *
 * Reads fall back to defaults for missing or out-of-range fields.
 */
internal object ExpenseCodec {

    fun read(record: SyncRecord, now: Instant): Expense {
        val item = record.bookItem("expenses")
        // A missing category, or one with no matching wire value, becomes Other.
        val category = ExpenseCategory.entries
            .firstOrNull { it.wire == item.string("category") } ?: ExpenseCategory.Other
        val spreadObject = item.obj("spread")
        // A missing value defaults to 0, which lies outside both allowed ranges, so the spread
        // becomes None. For example, "months" with 150, or "kilometers" with 500, also ends up as
        // None.
        val value = spreadObject?.let { it.number("value")?.intOrNull } ?: 0
        val spread = when (spreadObject?.let { it.string("kind") }) {
            "months" -> value.takeIf { it in 1..120 }?.let { ExpenseSpread.Months(it) }
            "kilometers" -> value.takeIf { it in 1000..300000 }?.let { ExpenseSpread.Kilometers(it) }
            else -> null
        }
        // The link is kept only for kind "fine" with any string value, or for "serviceRecord"
        // whose value matches the UUID pattern as a whole. Any other link is dropped as null.
        val link = item.obj("link")?.let { value ->
            val kind = value.string("kind") ?: return@let null
            val v = value.string("value") ?: return@let null
            when {
                kind == "fine" -> ExpenseLink(kind, v)
                kind == "serviceRecord" && v.matches(uuid) -> ExpenseLink(kind, v)
                else -> null
            }
        }
        // A fuel object is ignored unless the category is Fuel. isFullTank defaults to true, and
        // an unknown grade becomes null.
        val fuel = item.obj("fuel")?.takeIf { category == ExpenseCategory.Fuel }?.let { value ->
            ExpenseFuel(
                liters = validLiters(value.number("liters")?.doubleOrNull),
                full = value.number("isFullTank")?.booleanOrNull ?: true,
                grade = FuelGrade.entries.firstOrNull { it.wire == value.string("grade") },
            )
        }
        val photo = item.string("photoFileName")
        // spentAt falls back to now only when it is absent. A negative amount is clamped to 0. A
        // place that is empty after cleaning becomes null. photoSha is looked up in
        // record.attachments by the photo file name. A source outside the three known values
        // becomes "manual".
        return Expense(
            id = record.id.lowercase(),
            vehicleId = item.vehicleId(),
            spentAt = item.instant("spentAt") ?: now,
            category = category,
            amount = (item.number("amountKopecks")?.longOrNull ?: 0L).coerceAtLeast(0L),
            odometer = validOdometer(item.number("odometerKm")?.intOrNull),
            place = item.string("place")?.cleanedExpenseText(60)?.ifEmpty { null },
            note = item.string("note").orEmpty().cleanedExpenseText(120),
            photo = photo,
            photoSha = photo?.let(record.attachments::get),
            spread = spread ?: ExpenseSpread.None,
            oneOff = item.number("isOneOff")?.booleanOrNull ?: false,
            fuel = fuel,
            link = link,
            source = item.string("source")?.takeIf { it in setOf("manual", "linked", "imported") }
                ?: "manual",
        )
    }

    /**
     * Null optional fields are omitted, and note is always present. Fractional seconds are dropped
     * from spentAt. The "vehicleID" key matches the one that vehicleId() reads.
     */
    fun write(expense: Expense): JsonObject = buildJsonObject {
        put("id", expense.id)
        expense.vehicleId?.let { put("vehicleID", it) }
        put("spentAt", expense.spentAt.truncatedTo(ChronoUnit.SECONDS).toString())
        put("category", expense.category.wire)
        put("amountKopecks", expense.amount)
        expense.odometer?.let { put("odometerKm", it) }
        expense.place?.let { put("place", it) }
        put("note", expense.note)
        expense.photo?.let { put("photoFileName", it) }
        put("spread", buildJsonObject {
            when (val spread = expense.spread) {
                // None is written as kind "none" with no value. read sends that through its else
                // branch and gets None back.
                ExpenseSpread.None -> put("kind", "none")
                is ExpenseSpread.Months -> {
                    put("kind", "months")
                    put("value", spread.count)
                }
                is ExpenseSpread.Kilometers -> {
                    put("kind", "kilometers")
                    put("value", spread.distance)
                }
            }
        })
        put("isOneOff", expense.oneOff)
        // Fuel is written only for the Fuel category, which mirrors read.
        expense.fuel?.takeIf { expense.category == ExpenseCategory.Fuel }?.let { fuel ->
            put("fuel", buildJsonObject {
                fuel.liters?.let { put("liters", it) }
                put("isFullTank", fuel.full)
                fuel.grade?.let { put("grade", it.wire) }
            })
        }
        expense.link?.let { link ->
            put("link", buildJsonObject {
                put("kind", link.kind)
                put("value", link.value)
            })
        }
        put("source", expense.source)
    }

    /**
     * Writing old and new through the same write keeps their key sets comparable, so an unchanged
     * field is never touched in the stored item.
     */
    fun edit(
        record: SyncRecord,
        now: Instant,
        change: (Expense) -> Expense,
    ): Pair<JsonObject, List<String>> {
        val old = read(record, now)
        val oldMap = write(old)
        val newMap = write(change(old))
        val item = record.bookItem("expenses").toMutableMap()
        for (key in oldMap.keys + newMap.keys) {
            val before = oldMap[key]
            val after = newMap[key]
            // When the category changes, "fuel" is processed even if both sides are null. A stale
            // fuel object that read ignored then falls into the removal branch below.
            if (before == after &&
                !(key == "fuel" && oldMap["category"] != newMap["category"])
            ) continue
            if (after == null) {
                item.remove(key)
                continue
            }
            // For nested objects, the keys that the old write produced are removed and the new
            // ones added, so unknown nested keys survive. For example, stored {kind:"months",
            // value:6, extra:1}, old {kind, value} and new {kind:"none"} give {extra:1,
            // kind:"none"}.
            val nested = after as? JsonObject
            val current = item[key] as? JsonObject
            val previous = before as? JsonObject
            if (nested != null && current != null && previous != null) item[key] =
                JsonObject((current - previous.keys) + nested)
            else item[key] = after
        }
        // Only "item" is replaced, and the other payload entries are kept.
        return JsonObject(requireNotNull(record.payload) + ("item" to JsonObject(item))) to record.blobs
    }
}
