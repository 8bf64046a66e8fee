/*
 * A table test of depreciationState. Each call changes one input from an otherwise ready case and
 * checks the state it produces, so the order of the checks inside the function is covered case by
 * case.
 */
package ru.rennono.inucar.service

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rennono.inucar.feature.expenses.ownership.DepreciationState
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.feature.expenses.ownership.depreciationState

/** Depreciation counts only with a valid purchase, a market snapshot under 120 days old and mileage run since. */
class DepreciationRulesTest {
    private val now = Instant.parse("2026-06-01T00:00:00Z")
    /**
     * The snapshot's time is now minus daysOld whole days of 86 400 seconds each.
     */
    private fun snapshot(daysOld: Long) = ExpenseMarketSnapshot("car", "lada vesta", 800_000, 12, now.minusSeconds(daysOld * 86_400))

    @Test
    fun stateFollowsPurchaseSnapshotAndRun() {
        // The first flag off gives Off even though every other input is valid.
        assertEquals(DepreciationState.Off, depreciationState(false, 1_000_000, 20_000, 40_000, snapshot(1), now))
        // A purchase value of 0 counts as no purchase.
        assertEquals(DepreciationState.NoPurchase, depreciationState(true, 0, 20_000, 40_000, snapshot(1), now))
        assertEquals(DepreciationState.NoSnapshot, depreciationState(true, 1_000_000, 20_000, 40_000, null, now))
        // 120 days is still Ready and 121 days is Stale, so the age limit includes the 120th day.
        assertEquals(DepreciationState.Ready, depreciationState(true, 1_000_000, 20_000, 40_000, snapshot(120), now))
        assertEquals(DepreciationState.Stale, depreciationState(true, 1_000_000, 20_000, 40_000, snapshot(121), now))
        // Both mileages equal 20 000, so no distance has been run and the state is NoRun.
        assertEquals(DepreciationState.NoRun, depreciationState(true, 1_000_000, 20_000, 20_000, snapshot(1), now))
    }
}
