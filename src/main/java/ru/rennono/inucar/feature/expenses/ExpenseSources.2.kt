/*
 * Collects expense inputs from local records. Service, detailing and documents sections merge into
 * one ExpenseSources value: service-book rows become payments, mileage points and service plans,
 * and the documents policy gives an insurance end date and vehicle id. Fines are read separately
 * from the dossier header record and are dropped when the dossier VIN differs from the vehicle's.
 * Fines that an expense already links to are filtered out by their normalized ruling numbers.
 */
package ru.rennono.inucar.feature.expenses

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.dossier.arrayAt
import ru.rennono.inucar.feature.dossier.ownedDossier
import ru.rennono.inucar.feature.dossier.textAt
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.service.BookRow
import ru.rennono.inucar.feature.service.decodeServiceBook
import ru.rennono.inucar.feature.service.detailingList
import ru.rennono.inucar.feature.service.int
import ru.rennono.inucar.feature.service.mileageList
import ru.rennono.inucar.feature.service.visitList

// Label of the dossier row that carries a fine's ruling number.
private const val FINE_NUMBER = "Постановление"

/**
 * Ids compare case-insensitively, and a null id matches only payments whose vehicleId is also
 * null.
 */
internal fun List<ExpensePayment>.forVehicle(id: String?): List<ExpensePayment> =
    filter { it.vehicleId.equals(id, ignoreCase = true) }

/**
 * combine emits once all three section flows have emitted, then again whenever any of them
 * changes.
 */
internal fun LocalRecords.observeExpenseSources(): Flow<ExpenseSources> =
    combine(
        observeSection("service"),
        observeSection("detailing"),
        observeSection("documents"),
    ) { servicesRecords, detailingRecords, documentsRecords ->
        val service = decodeServiceBook("service", servicesRecords)
        val detailing = decodeServiceBook("detailing", detailingRecords)
        // Only the first record of kind "documents" is read, and a missing meta or policy object
        // leaves insurance null.
        val documents = documentsRecords.firstOrNull { it.kind == "documents" }
        val insurance = documents
            ?.payload
            ?.obj("meta")
            ?.obj("policy")
        // The insurance end date is wrapped in runCatching so a malformed value becomes null
        // instead of failing the whole emission, the vehicle id falls back from "vehicleId" to
        // "vehicleID", and non-object entries in meta.plans are skipped.
        ExpenseSources(
            service.items(visitList).map { it.payment(service = true) },
            detailing.items(detailingList).map { it.payment(service = false) },
            service.items(mileageList).mapNotNull { row ->
                val performedAt = row.item.instant("markedAt") ?: return@mapNotNull null
                // A row without markedAt, or whose mileage validOdometer rejects, produces no
                // point.
                val mileage = validOdometer(row.item.number("mileageKm")?.intOrNull)
                    ?: return@mapNotNull null
                // Each point keeps its row's vehicle id so callers can split readings per vehicle.
                row.item.vehicleId() to ExpenseMileagePoint(performedAt, mileage)
            },
            insurance?.runCatching { instant("endDate") }?.getOrNull(),
            insurance?.string("vehicleId") ?: insurance?.string("vehicleID"),
            (service.meta["plans"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { plan ->
                plan.servicePlan()
            },
        )
    }

/**
 * Any mode other than "exact" or "interval", or any exception while reading fields, yields null.
 * Missing intervals default to 15000 km and 12 months, and a negative exactKm such as -500 is
 * raised to 0.
 */
private fun JsonObject.servicePlan(): ExpenseServicePlan? =
    runCatching {
        val mode = string("mode")
        if (mode != "exact" && mode != "interval") return null
        ExpenseServicePlan(
            vehicleId = vehicleId(),
            exact = mode == "exact",
            intervalKm = number("intervalKm")?.intOrNull ?: 15_000,
            intervalMonths = number("intervalMonths")?.intOrNull ?: 12,
            exactKm = number("exactKm")?.intOrNull?.coerceAtLeast(0),
            exactDate = instant("exactDate"),
        )
    }.getOrNull()

/**
 * Service work codes from a row's "works" array map to labels here; codes not listed are dropped.
 */
private val serviceWorkTitles =
    mapOf(
        "engineOil" to R.string.expenses_work_oil,
        "airFilter" to R.string.expenses_work_air,
        "cabinFilter" to R.string.expenses_work_cabin,
        "fuelFilter" to R.string.expenses_work_fuel,
        "brakePads" to R.string.expenses_work_pads,
        "brakeFluid" to R.string.expenses_work_brake,
        "timingBelt" to R.string.expenses_work_timing,
        "sparkPlugs" to R.string.expenses_work_plugs,
        "transmissionOil" to R.string.expenses_work_gear,
        "coolant" to R.string.expenses_work_coolant,
        "tires" to R.string.expenses_work_tires,
        "other" to R.string.expenses_work_other,
    )

/**
 * A detailing row's single "kind" code maps to one label here; unknown kinds give no label.
 */
private val detailingWorkTitles =
    mapOf(
        "ceramicBody" to R.string.expenses_detailing_body,
        "ceramicGlass" to R.string.expenses_detailing_glass,
        "ceramicWheels" to R.string.expenses_detailing_wheels,
        "paintFilm" to R.string.expenses_detailing_paint,
        "colorFilm" to R.string.expenses_detailing_color,
        "polishing" to R.string.expenses_detailing_polishing,
        "interiorCleaning" to R.string.expenses_detailing_interior,
        "tint" to R.string.expenses_detailing_tint,
        "glassArmor" to R.string.expenses_detailing_armor,
        "leatherCare" to R.string.expenses_detailing_leather,
        "other" to R.string.expenses_detailing_other,
    )

/**
 * Service rows can list several works, while a detailing row yields at most one label.
 */
internal fun BookRow.payment(service: Boolean): ExpensePayment {
    val work =
        if (service) {
            (item["works"] as? JsonArray).orEmpty()
                .filterIsInstance<JsonPrimitive>()
                .filter { it.isString }
                .mapNotNull { serviceWorkTitles[it.content] }
        } else {
            listOfNotNull(item.string("kind")?.let { detailingWorkTitles[it] })
        }
    // Only service rows carry their note as the label; detailing rows get an empty one.
    val note =
        if (service) {
            item.string("note").orEmpty()
        } else {
            ""
        }
    // The cost is stored in hundredths of a ruble, so 2500 rubles becomes 250000, and a missing
    // cost gives 0.
    return ExpensePayment(
        vehicleId = item.vehicleId(),
        date = item.instant("performedAt"),
        amount = 100L * (item.int("costRubles") ?: 0),
        mileage = validOdometer(item.number("mileageKm")?.intOrNull),
        label = note,
        workLabels = work,
    )
}

internal fun expenseFines(
    dossier: JsonObject?,
    vehicle: VehicleInfo?,
): List<ExpenseFine> {
    // With a vehicle, fines are returned only when its normalized VIN is non-empty and equals the
    // dossier's; with no vehicle the check is skipped.
    if (vehicle != null) {
        val vin = ownerNumberKey(vehicle.vin.orEmpty())
        if (vin.isEmpty() || ownerNumberKey(dossier?.textAt("vin").orEmpty()) != vin) return emptyList()
    }
    val sections = dossier?.arrayAt("sections").orEmpty().filterIsInstance<JsonObject>()
    // If several fines sections exist, the last one is used.
    val finesSection = sections.lastOrNull { it.textAt("kind") == "fines" }
    val rows = finesSection?.arrayAt("entries").orEmpty().filterIsInstance<JsonObject>()
    // Rows labeled with the ruling-number label give fine numbers; every other row counts as a
    // detail.
    val (numbers, details) = rows.partition { it.textAt("label") == FINE_NUMBER }
    // The amount can only be attributed when the section holds a single fine.
    val totalRubles =
        if (numbers.size == 1) {
            // The amount also needs exactly one detail row: its digits are kept, so "1 500"
            // becomes 1500, and values outside 1..9,999,999 are discarded.
            details.singleOrNull()
                ?.textAt("value")
                ?.filter { character -> character in '0'..'9' }
                ?.toLongOrNull()
                ?.takeIf { value -> value in 1..9_999_999 }
        } else {
            null
        }
    // Blank numbers are dropped, and numbers that differ only by case or whitespace collapse to
    // the first spelling. Every fine shares totalRubles, which is null unless there is exactly one
    // number.
    return numbers
        .mapNotNull { row -> row.textAt("value")?.trim()?.takeIf { value -> value.isNotBlank() } }
        .distinctBy(::normalizedFineNumber)
        .map { number ->
            ExpenseFine(
                number = number,
                rubles = totalRubles,
            )
        }
}

/**
 * For example, "ab 12 34" normalizes to "AB1234".
 */
internal fun normalizedFineNumber(raw: String): String =
    raw.uppercase().filterNot(Char::isWhitespace)

/**
 * Only links of kind "fine" count, and both sides are normalized so spacing or case differences
 * still match.
 */
internal fun List<ExpenseFine>.unlinkedFines(expenses: List<Expense>): List<ExpenseFine> {
    val linked =
        expenses.mapNotNull { expense ->
            expense.link?.takeIf { it.kind == "fine" }?.value
        }.map(::normalizedFineNumber).toSet()
    return filterNot { normalizedFineNumber(it.number) in linked }
}

/**
 * This recomputes on each change to the dossier records, using only the header record, and passes
 * null when it is absent.
 */
internal fun LocalRecords.observeExpenseFines(vehicle: VehicleInfo?): Flow<List<ExpenseFine>> =
    observe("dossier")
        .map { records ->
            expenseFines(
                dossier = records.find { it.id == RecordKinds.headerId("dossier") }
                    ?.payload
                    ?.ownedDossier(),
                vehicle = vehicle,
            )
        }
