/*
 * Groups orders into booking events by local date: each order adds one event on the date of
 * acceptedOn and one on the date of dueOn, both converted in the given zone. The map is built once
 * in init; events and week only read it.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate
import java.time.ZoneId

class StudioBookingCalendar(
    orders: List<StudioOrder>,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    private val byDay: Map<LocalDate, List<StudioBookingEvent>>

    init {
        val mutable = mutableMapOf<LocalDate, MutableList<StudioBookingEvent>>()
        fun add(date: LocalDate, event: StudioBookingEvent) { mutable.getOrPut(date) { mutableListOf() }.add(event) }
        orders.sortedBy { it.number }.forEach { order ->
            order.acceptedOn?.let { add(it.atZone(zone).toLocalDate(), StudioBookingEvent(order, false)) }
            order.dueOn?.let { add(it.atZone(zone).toLocalDate(), StudioBookingEvent(order, true)) }
        }
        // sortedBy is stable, so within a day events keep order-number order and those with
        // isDelivery false come first.
        byDay = mutable.mapValues { (_, events) -> events.sortedBy { it.isDelivery } }
    }

    fun events(day: LocalDate, includeIssuedDeliveries: Boolean = true): List<StudioBookingEvent> =
        byDay[day].orEmpty().filter {
            // Issued orders' deliveries are hidden only when includeIssuedDeliveries is false.
            includeIssuedDeliveries || !it.isDelivery || it.order.status != StudioOrderStatus.issued
        }

    fun week(day: LocalDate): List<StudioBookingDay> {
        // Steps back to Monday: a Sunday has value 7, so six days are subtracted.
        val start = day.minusDays(day.dayOfWeek.value - 1L)
        return (0L..6L).map {
            val value = start.plusDays(it)
            StudioBookingDay(value, events(value))
        }
    }
}
