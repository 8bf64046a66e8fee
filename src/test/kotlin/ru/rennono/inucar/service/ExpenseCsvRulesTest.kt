/*
 * Builds the expense CSV from two expenses passed out of date order and compares the header and
 * each row exactly. Robolectric supplies a context whose getString resolves the category and fuel
 * labels.
 */
package ru.rennono.inucar.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseFuel
import ru.rennono.inucar.feature.expenses.FuelGrade
import ru.rennono.inucar.feature.expenses.expenseCsv

/** raskhody.csv: BOM, Russian header, ';'-separated rows in date order, quoting where needed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpenseCsvRulesTest {
    @Test
    fun csvRowsFollowTheHeader() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val fuel = Expense(
            "a", null, Instant.parse("2026-03-02T08:00:00Z"), ExpenseCategory.Fuel, 312_550, odometer = 41_200,
            place = "АЗС; трасса", fuel = ExpenseFuel(52.04, true, FuelGrade.Ai95),
        )
        val wash = Expense("b", null, Instant.parse("2026-03-01T08:00:00Z"), ExpenseCategory.Wash, 90_000, note = "кузов", oneOff = true)
        // UTC is passed so that each date column equals the UTC date of the instant.
        val lines = expenseCsv(listOf(fuel, wash), ZoneOffset.UTC, context::getString).lines()
        assertEquals("\uFEFFДата;Категория;Сумма, ₽;Литры;Топливо;Пробег, км;Место;Разовая;Заметка", lines[0])
        // The wash is dated 1 March, so it comes first although it is listed second. 90 000
        // kopecks are written as 900.00, the one-off flag as "да", and empty fuel, odometer and
        // place columns are left blank.
        assertEquals("2026-03-01;Мойка;900.00;;;;;да;кузов", lines[1])
        // 312 550 kopecks become 3125.50 and 52.04 litres become 52.0. The place contains ';', so
        // it is quoted, and the missing note leaves a trailing empty column.
        assertEquals("2026-03-02;Топливо;3125.50;52.0;АИ-95;41200;\"АЗС; трасса\";нет;", lines[2])
    }
}
