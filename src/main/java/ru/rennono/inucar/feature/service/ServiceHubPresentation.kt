/*
 * Turns car, repair and detailing data into small states and counts for a service hub screen. A
 * car counts as identified only with a real make and a model, and a VIN recognition result maps to
 * a display status. Repair records are counted against the current mileage, and detailing coverage
 * collapses into its most urgent state. A vehicle hint fills an empty brand and model in a JSON
 * payload. The only shared state is the read-only set of plant names.
 */
package ru.rennono.inucar.feature.service

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun hubCarState(brand: String?, model: String?, vin: String?): HubCarState {
    // The brand is trimmed before the lookup, so a plant name with surrounding spaces still
    // matches, and a plant brand keeps the car unknown even when a model is set.
    val knownMark = !brand.isNullOrBlank() && brand.trim() !in manufacturerPlants
    return when {
        knownMark && !model.isNullOrBlank() -> HubCarState.Known
        // Known wins when both apply, so a VIN only matters while the make or model is missing.
        !vin.isNullOrBlank() -> HubCarState.AwaitingVin
        else -> HubCarState.NeedsCard
    }
}

internal fun serviceVinStatus(
    recognized: Boolean?,
    phase: ServiceVinStatus?,
    hasLoader: Boolean,
): ServiceVinStatus = when (recognized) {
    false -> ServiceVinStatus.Invalid
    null -> ServiceVinStatus.Loading
    // A null result means recognition is still pending. A recognized VIN uses the given phase
    // first; without one, a loader means Loading and no loader means NoAnswer.
    true -> phase ?: if (hasLoader) ServiceVinStatus.Loading else ServiceVinStatus.NoAnswer
}

internal fun repairHubSummary(statuses: Map<String, String>, mileage: Int?): RepairHubSummary {
    // A kind is recorded only if its status string names a RepairStatus other than unknown, so
    // missing keys and unmatched names are skipped.
    val recorded = RepairKind.entries.count { kind ->
        statuses[kind.name]?.let { name -> RepairStatus.entries.any { it != RepairStatus.unknown && it.name == name } } == true
    }
    // With nothing recorded or no mileage, due stays 0, so an empty history never shows overdue
    // work.
    val due = if (recorded == 0 || mileage == null) {
        0
    } else {
        RepairKind.entries.count { kind ->
            val interval = kind.km
            // Kinds without an interval are never due. For example, an interval of 15000 with
            // mileage 15000 and no "done" status counts as due.
            interval != null && mileage >= interval && statuses[kind.name] != "done"
        }
    }
    return RepairHubSummary(recorded, due)
}

internal fun repairProgress(kind: RepairKind, mileage: Int?): Float? {
    val interval = kind.km ?: return null
    val run = mileage?.takeIf { it >= 0 } ?: return null
    // For example, 7500 against 15000 gives 0.5, and any mileage past the interval clamps to 1.
    // Negative mileage returns null.
    return (run.toFloat() / interval).coerceIn(0f, 1f)
}

internal fun detailingHubSummary(statuses: List<Coverage>): DetailingHubSummary =
    when {
        // States are checked by urgency, and only items in the winning state are counted. For
        // example, [Expired, Active, Active] gives Expired with 1. Today counts together with
        // Soon.
        statuses.any { it == Coverage.Expired } -> DetailingHubSummary(DetailingHubState.Expired, statuses.count { it == Coverage.Expired })
        statuses.any { it == Coverage.Soon || it == Coverage.Today } -> DetailingHubSummary(DetailingHubState.Soon, statuses.count { it == Coverage.Soon || it == Coverage.Today })
        statuses.any { it == Coverage.Active } -> DetailingHubSummary(DetailingHubState.Covering, statuses.count { it == Coverage.Active })
        // Lists holding only other Coverage values give Records with their full size.
        statuses.isNotEmpty() -> DetailingHubSummary(DetailingHubState.Records, statuses.size)
        else -> DetailingHubSummary(DetailingHubState.Empty, 0)
    }

internal fun applyServiceHint(payload: JsonObject, hint: ServiceVehicleHint): JsonObject {
    // With no usable hint the same payload object is returned. Otherwise the map sum replaces
    // brand and modelName with trimmed hint values and keeps every other key.
    val value = availableServiceHint(payload.text("brand"), payload.text("modelName"), hint) ?: return payload
    return JsonObject(
        payload + mapOf(
            "brand" to JsonPrimitive(value.make.trim()),
            "modelName" to JsonPrimitive(value.model.trim()),
        ),
    )
}

/**
 * Both the brand and the model must be blank, and the hint needs both fields, so a partly filled
 * car is never overwritten.
 */
internal fun availableServiceHint(brand: String?, model: String?, hint: ServiceVehicleHint?): ServiceVehicleHint? =
    hint?.takeIf { brand.isNullOrBlank() && model.isNullOrBlank() && it.make.isNotBlank() && it.model.isNotBlank() }

// Brand values that name a manufacturing plant rather than a car make; such a brand doesn't count as known.
private val manufacturerPlants = setOf(
    "Lada (АвтоВАЗ)",
    "GM-АвтоВАЗ (Chevrolet Niva)",
    "Автотор (BMW)",
    "Toyota Мотор Мануфэкчуринг Рус",
    "Nissan Мэнуфэкчуринг Рус",
    "Haval (Хавейл Мотор Мануфэкчуринг Рус)",
    "Ford Соллерс",
    "Evolute (Моторинвест)",
    "Li Auto (Lixiang)",
    "Dongfeng Yueda Kia",
    "АЗЛК «Москвич»",
    "Автотор",
    "Автотор (Hyundai, Kia)",
    "ИжАвто",
    "ТагАЗ",
    "Соллерс",
    "Соллерс-Авто",
    "Дженерал Моторз Авто",
    "Volkswagen Груп Рус",
    "Hyundai Мотор Мануфэкчуринг Рус / Solaris",
    "Renault Россия / «Москвич»",
    "PCMA Rus (Peugeot, Citroën, Mitsubishi)",
    "UzAuto (Ravon, Chevrolet)",
    "BelGee (Geely)",
    "Geely (Lynk & Co, Zeekr)",
    "Great Wall Motor (Haval, Tank, Wey, Ora)",
    "Chery (Jetour)",
    "Chery (Exeed, Jetour)",
    "Chery (Chery, Omoda, Jaecoo)",
    "BYD (BYD, Denza)",
    "SAIC-GM",
    "SAIC-GM-Wuling",
    "FAW-Volkswagen",
    "Dongfeng PSA",
    "NedCar",
)
