/*
 * Checks the pure planning functions with UTC and a fixed due date. It covers the lead days each
 * reminder kind uses, that windows already past are dropped, and how the next service date comes
 * from mileage pace.
 */
package ru.rennono.inucar.garage

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.rennono.inucar.feature.notifications.MileageMark
import ru.rennono.inucar.feature.notifications.ReminderKind
import ru.rennono.inucar.feature.notifications.nextService
import ru.rennono.inucar.feature.notifications.reminderWindows

/** Local reminder planning: the lead days per kind, passed windows, and the next service date. */
class ReminderPlanningTest {
    private val zone = ZoneOffset.UTC
    private val due = LocalDate.of(2027, 1, 31)

    @Test
    fun policyFiresThirtySevenAndOneDayAheadAtTen() {
        val windows = reminderWindows(ReminderKind.Policy, due, Instant.parse("2026-12-01T00:00:00Z"), zone)
        // Two months out, all three policy leads remain, in descending order.
        assertEquals(listOf(30, 7, 1), windows.map { it.lead })
        // The last window, one day before due, fires at 10:00 in the given zone.
        assertEquals(Instant.parse("2027-01-30T10:00:00Z"), windows.last().fire)
    }

    @Test
    fun passedWindowsAreDroppedAndServiceFiresOnTheDay() {
        val late = Instant.parse("2027-01-25T00:00:00Z")
        // Six days before due, the 30- and 7-day windows have passed, leaving only the 1-day one.
        assertEquals(listOf(1), reminderWindows(ReminderKind.Policy, due, late, zone).map { it.lead })
        // Service plans a single window on the due day itself.
        assertEquals(listOf(0), reminderWindows(ReminderKind.Service, due, late, zone).map { it.lead })
        assertEquals(listOf(30, 7, 0), ReminderKind.Detailing.leads)
    }

    @Test
    fun nextServiceComesFromMileagePaceWhenItIsEarlier() {
        val today = LocalDate.of(2026, 12, 1)
        // Two marks 60 days and 1200 km apart give a pace of 1200 / 60 = 20 km per day.
        val marks = listOf(MileageMark(today.minusDays(60), 58_000), MileageMark(today, 59_200))
        // From 59200 km to the 60000 target leaves 800 km; at 20 km a day that is 40 days, earlier
        // than the 12-month date, so the pace decides.
        val deadline = nextService(today, today.plusMonths(12), 60_000, marks, null)!!
        assertEquals(today.plusDays(40), deadline.date)
        assertEquals(20.0, deadline.kmPerDay!!, 0.0)
        // Without a pace or a target there is nothing to plan.
        assertNull(nextService(today, null, null, emptyList(), null))
    }
}
