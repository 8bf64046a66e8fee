/*
 * Holds one date's booking events and splits them into delivery and intake counts.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate

data class StudioBookingDay(
    val day: LocalDate,
    val events: List<StudioBookingEvent>,
) {
    val deliveries: Int
        get() = events.count { it.isDelivery }

    val intakes: Int
        get() = events.size - deliveries
}
