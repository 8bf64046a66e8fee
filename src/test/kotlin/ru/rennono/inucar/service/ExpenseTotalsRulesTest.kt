/*
 * Computes March totals from daily entries plus service and detailing payments, and looks for an
 * entry that duplicates a journal payment. A single ExpenseSources object feeds both the cash
 * totals and the duplicate search.
 */
package ru.rennono.inucar.service

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpensePayment
import ru.rennono.inucar.feature.expenses.ExpensePeriod
import ru.rennono.inucar.feature.expenses.ExpenseSources
import ru.rennono.inucar.feature.expenses.findExpenseDuplicates

/** Month totals from entries and service/detailing payments, and duplicates of journal payments. */
class ExpenseTotalsRulesTest {
    private val car = "11111111-1111-1111-1111-111111111111"
    private fun at(text: String) = Instant.parse(text)
    /**
     * The id joins the day and the amount, so entries in one test stay distinct. Each entry is
     * dated at noon UTC.
     */
    private fun spend(day: String, kopecks: Long, category: ExpenseCategory = ExpenseCategory.Wash, vehicle: String? = car) =
        Expense("e$day$kopecks", vehicle, at("${day}T12:00:00Z"), category, kopecks)
    /**
     * Payments are dated at 09:00 UTC, three hours before entries on the same day.
     */
    private fun paid(day: String, kopecks: Long) = ExpensePayment(car, at("${day}T09:00:00Z"), kopecks, null, "")

    /**
     * The 27 February service payment lies outside March and must not count.
     */
    private val sources = ExpenseSources(
        service = listOf(paid("2026-03-10", 1_500_000), paid("2026-02-27", 900_000)),
        detailing = listOf(paid("2026-03-20", 2_000_000)),
        points = emptyList(),
        policyEnd = null,
    )

    @Test
    fun monthTotalsCountOnlyThatMonthAndVehicle() {
        // 1 March and 31 March count (50 000 + 70 000), while 1 April and the other vehicle's
        // entry are left out.
        val entries = listOf(spend("2026-03-01", 50_000), spend("2026-03-31", 70_000), spend("2026-04-01", 90_000), spend("2026-03-15", 10_000, vehicle = "other"))
        val cash = sources.cash(entries, car, ExpensePeriod.month(YearMonth.of(2026, 3), ZoneOffset.UTC))
        assertEquals(120_000L, cash.daily)
        assertEquals(1_500_000L, cash.service)
        assertEquals(2_000_000L, cash.detailing)
        // 120 000 + 1 500 000 + 2 000 000 = 3 620 000.
        assertEquals(3_620_000L, cash.total)
    }

    @Test
    fun duplicatesMatchTheSameAmountWithinThreeDays() {
        // 12 March is two days after the 10 March service payment of the same amount, so it
        // matches that payment.
        val repair = spend("2026-03-12", 1_500_000, ExpenseCategory.Repair)
        val found = findExpenseDuplicates(repair, sources)
        assertEquals(1, found.size)
        assertTrue(found.single().service)
        // 14 March at 10:00 is over four days after the payment, so there is no match.
        assertTrue(findExpenseDuplicates(repair.copy(spentAt = at("2026-03-14T10:00:00Z")), sources).isEmpty())
        // A different amount does not match, however close the date.
        assertTrue(findExpenseDuplicates(repair.copy(amount = 1_400_000), sources).isEmpty())
    }
}
