/*
 * Holds a service plan whose mode is interval or exact, and converts it to and from JSON.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class ServicePlan(
    val vehicleId: String? = null,
    val mode: String = "interval",
    val intervalKm: Int = 15_000,
    val intervalMonths: Int = 12,
    val exactKm: Int? = null,
    val exactDate: Instant? = null
) {
    /**
     * Null optional fields are left out rather than written as JSON null, and exactDate is written
     * as Instant's ISO-8601 text.
     */
    fun payload(): JsonObject = buildJsonObject {
        if (vehicleId != null) put("vehicleID", vehicleId)
        put("mode", mode)
        put("intervalKm", intervalKm)
        put("intervalMonths", intervalMonths)
        if (exactKm != null) put("exactKm", exactKm)
        if (exactDate != null) put("exactDate", exactDate.toString())
    }

    companion object {
        fun from(item: JsonObject): ServicePlan {
            // A null mode fails checkNotNull and any mode besides interval or exact fails check,
            // both throwing IllegalStateException.
            val mode = checkNotNull(item.text("mode"))
            check(mode == "interval" || mode == "exact")
            // Null interval values fall back to 15000 km and 12 months.
            return ServicePlan(
                vehicleId = item.text("vehicleID"),
                mode = mode,
                intervalKm = item.int("intervalKm") ?: 15_000,
                intervalMonths = item.int("intervalMonths") ?: 12,
                exactKm = item.int("exactKm"),
                exactDate = item.instant("exactDate")
            )
        }
    }
}
