/*
 * Checks fuelSummary on fill-ups made by one helper: how legs between full tanks are formed, that
 * the average divides total litres by total distance, when a leg is flagged, and that a window
 * with no fills leaves no average.
 */
package ru.rennono.inucar.service

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseFuel
import ru.rennono.inucar.feature.expenses.ExpenseWindow
import ru.rennono.inucar.feature.expenses.FuelGrade
import ru.rennono.inucar.feature.expenses.fuelSummary

/** Real fuel economy: full tank to full tank, distance-weighted, outliers flagged. */
class FuelEconomyRulesTest {
    /**
     * Builds a full or partial fuel expense for one day of the month at 10:00 UTC, with its
     * odometer reading, litres and a single grade. Its id is "f" plus the day, so days must differ
     * within a test.
     */
    private fun fill(day: Int, km: Int, liters: Double, full: Boolean = true) = Expense(
        id = "f$day", vehicleId = null, spentAt = Instant.parse("2026-03-%02dT10:00:00Z".format(day)),
        category = ExpenseCategory.Fuel, amount = (liters * 6_000).toLong(), odometer = km,
        fuel = ExpenseFuel(liters, full, FuelGrade.Ai95),
    )

    @Test
    fun averageIsLitresOverDistanceBetweenFullTanks() {
        // 40 l over 500 km plus 30 l (20 + 10, one partial fill) over 300 km: 70 / 800 = 8.75.
        val summary = fuelSummary(listOf(fill(1, 10_000, 45.0), fill(5, 10_500, 40.0), fill(8, 10_650, 20.0, full = false), fill(12, 10_800, 10.0)), null)
        // The first full fill only opens the chain, and the partial fill at 10 650 km closes no
        // leg, so only the full fills at 10 500 and 10 800 km close legs.
        assertEquals(2, summary.legs.size)
        assertEquals(FuelGrade.Ai95, summary.grade)
        assertEquals(8.75, summary.average!!, 1e-9)
    }

    @Test
    fun outliersAreFlaggedAndWindowsFilter() {
        val fills = listOf(fill(1, 10_000, 40.0), fill(3, 10_500, 40.0), fill(5, 11_000, 40.0), fill(7, 11_500, 40.0), fill(9, 11_600, 40.0))
        val summary = fuelSummary(fills, null)
        // 40 l over 100 km is far above twice the median of 8 l/100 km.
        assertTrue(summary.legs.single { it.distance == 100 }.suspicious)
        // The legs run 8, 8, 8 and 40 l/100 km. An average of 8.0 means the flagged 100 km leg is
        // left out: 120 l over 1 500 km, where counting it would give 10.
        assertEquals(8.0, summary.average!!, 1e-9)
        val none = fuelSummary(fills, ExpenseWindow(Instant.parse("2026-04-01T00:00:00Z"), Instant.parse("2026-05-01T00:00:00Z")))
        // The window lies after all five fills, so it keeps no leg and the average is null rather
        // than zero.
        assertNull(none.average)
    }
}
