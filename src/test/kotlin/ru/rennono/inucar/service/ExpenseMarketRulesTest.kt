/*
 * Covers two rules of the market estimate. shouldReplaceSnapshot decides whether a new estimate
 * replaces the stored one by time and price. MarketEstimateRequests tracks requests per account
 * and car, so that only the newest, still open request may commit.
 */
package ru.rennono.inucar.service

import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.feature.expenses.ownership.MarketEstimateRequests
import ru.rennono.inucar.feature.expenses.ownership.shouldReplaceSnapshot

/** The ownership report's market estimate: which answer is kept, and which request may still write. */
class ExpenseMarketRulesTest {
    private val at = Instant.parse("2026-06-01T00:00:00Z")
    /**
     * Only the price and the hour offset from the fixed time vary between estimates.
     */
    private fun estimate(price: Long, hoursLater: Long = 0) = ExpenseMarketSnapshot("car", "id", price, 6, at.plusSeconds(hoursLater * 3_600))

    @Test
    fun aSamePriceIsKeptOutForADayAndAnOlderOneAlways() {
        assertTrue(shouldReplaceSnapshot(null, estimate(1_200_000)))
        // The same price 23 hours later is kept out, while at 24 hours it replaces the stored one.
        assertFalse(shouldReplaceSnapshot(estimate(1_200_000), estimate(1_200_000, 23)))
        assertTrue(shouldReplaceSnapshot(estimate(1_200_000), estimate(1_200_000, 24)))
        // A changed price replaces the stored estimate after only one hour.
        assertTrue(shouldReplaceSnapshot(estimate(1_200_000), estimate(1_150_000, 1)))
        // An estimate older than the stored one is rejected even though its price differs.
        assertFalse(shouldReplaceSnapshot(estimate(1_200_000, 5), estimate(1_150_000)))
    }

    @Test
    fun onlyTheLatestRequestOfTheAccountAndCarWrites() {
        val requests = MarketEstimateRequests()
        val first = requests.begin("Account", "CAR")
        // The keys are matched without regard to case, so this request supersedes the first one.
        val second = requests.begin("account", "car")
        // The superseded request cannot commit even with both checks passing.
        assertFalse(first.commit({ true }) { true })
        assertTrue(second.isFor("ACCOUNT", "Car"))
        // The latest request also fails when its first check returns false.
        assertFalse(second.commit({ false }) { true })
        first.close()
        // Closing the older request does not affect the latest, which commits once both checks
        // pass.
        assertTrue(second.commit({ true }) { true })
        second.close()
        // After close the request is no longer the latest, so it could not commit again.
        assertFalse(second.isLatest())
        // A request with a null account matches no account.
        assertFalse(requests.begin(null, "car").isFor("account", "car"))
    }
}
