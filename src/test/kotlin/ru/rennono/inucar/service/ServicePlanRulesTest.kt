/*
 * Checks how nextService places the next service from the last visit, by date or by mileage, and
 * when it is overdue. Each case builds visits, mileage marks and a ServicePlan, passes an explicit
 * today and zone, and then reads the target, what is left, the axis and the Due status.
 */
package ru.rennono.inucar.service

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rennono.inucar.feature.service.Due
import ru.rennono.inucar.feature.service.MileageMark
import ru.rennono.inucar.feature.service.ServiceAxis
import ru.rennono.inucar.feature.service.ServicePlan
import ru.rennono.inucar.feature.service.ServiceVisit
import ru.rennono.inucar.feature.service.nextService

/** Next service from the last visit: by date, by mileage, and overdue. */
class ServicePlanRulesTest {
    /**
     * UTC, so that a date's start-of-day instant maps back to the same LocalDate when nextService
     * works in this zone.
     */
    private val zone = ZoneOffset.UTC
    private fun at(date: String) = LocalDate.parse(date).atStartOfDay(zone).toInstant()
    /**
     * The visit id comes from the date, so visits on different days get different ids.
     */
    private fun visit(date: String, km: Int?) = ServiceVisit("v-$date", at(date), km)

    @Test
    fun dueByDateAfterTheIntervalInMonths() {
        // 2026-01-10 plus 12 months gives 2027-01-10. From 2026-06-10 that is 30+31+31+30+31+30+31
        // = 214 days.
        val next = nextService(listOf(visit("2026-01-10", null)), emptyList(), null, ServicePlan(intervalMonths = 12), LocalDate.parse("2026-06-10"), zone)
        assertEquals(LocalDate.parse("2027-01-10"), next.targetDate)
        assertEquals(214L, next.daysLeft)
        assertEquals(ServiceAxis.Date, next.axis)
        assertEquals(Due.Ok, next.due)
    }

    @Test
    fun dueByMileageWithAForecastFromTheMarks() {
        // 3000 km in 60 days: 50 km a day, 2000 km left -> 40 days.
        val marks = listOf(MileageMark(at("2026-04-11"), 53_000))
        // Zero months leaves mileage alone in play, since the test expects the Mileage axis and
        // Ok. There are 60 days from 2026-02-10 to 2026-04-11 (February 2026 has 28), and 40 days
        // after 2026-04-11 is 2026-05-21.
        val next = nextService(listOf(visit("2026-02-10", 50_000)), marks, null, ServicePlan(intervalKm = 5_000, intervalMonths = 0), LocalDate.parse("2026-04-11"), zone)
        assertEquals(55_000L, next.targetKm)
        assertEquals(2_000L, next.kmLeft)
        assertEquals(LocalDate.parse("2026-05-21"), next.estimate)
        assertEquals(ServiceAxis.Mileage, next.axis)
        assertEquals(Due.Ok, next.due)
    }

    @Test
    fun overdueOnEitherAxis() {
        // The third argument gives 56,000 km, and kmLeft of -1,000 puts the default plan's target
        // at 55,000, that is 15,000 km after 40,000. The date, two months on, is not yet due.
        val byKm = nextService(listOf(visit("2026-01-01", 40_000)), emptyList(), 56_000, ServicePlan(), LocalDate.parse("2026-03-01"), zone)
        assertEquals(-1_000L, byKm.kmLeft)
        assertEquals(Due.Overdue, byKm.due)
        // A daysLeft of -4 on 2026-01-05 puts the target at 2026-01-01, so the default plan is 12
        // months.
        val byDate = nextService(listOf(visit("2025-01-01", null)), emptyList(), null, ServicePlan(), LocalDate.parse("2026-01-05"), zone)
        assertEquals(-4L, byDate.daysLeft)
        assertEquals(Due.Overdue, byDate.due)
    }
}
