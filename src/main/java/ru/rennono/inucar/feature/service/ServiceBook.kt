package ru.rennono.inucar.feature.service

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** A decoded service book section: its header meta and its rows. */
data class ServiceBook(val section: String, val meta: JsonObject, val rows: List<BookRow>) {
    /** Rows of one list; with a vehicle id only that vehicle's rows. */
    fun items(history: BookList, matchingVehicleId: String? = null): List<BookRow> =
        rows.filter { it.record.kind == history.kind && (matchingVehicleId == null || sameVehicle(it.vehicleId, matchingVehicleId)) }

    /** The vehicle's own plan from the header, or the plan without a vehicle for null. */
    fun plan(vehicleId: String?): ServicePlan? =
        meta.array("plans").map { it.jsonObject }
            .firstOrNull { sameVehicle(it.text("vehicleID"), vehicleId) }
            ?.let(ServicePlan::from)
}

sealed interface ServiceBookState {
    data object Loading : ServiceBookState
    data object Failed : ServiceBookState
    data class Ready(val book: ServiceBook) : ServiceBookState
}
