/*
 * Publishes the market snapshot that prefs observe for one vehicle into a produce-state scope.
 */
package ru.rennono.inucar.feature.expenses

import android.content.SharedPreferences
import androidx.compose.runtime.ProduceStateScope
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.expenses.ownership.ExpenseMarketSnapshot
import ru.rennono.inucar.feature.expenses.ownership.observeMarket

/**
 * Active-market-snapshot producer for [vehicle] and [prefs].
 */
class MarketProducer(
    private val vehicle: Vehicle?,
    private val prefs: SharedPreferences,
) {
    suspend fun invoke(scope: ProduceStateScope<ExpenseMarketSnapshot?>) {
        // Cleared before collecting, so a null vehicle leaves the state null and no earlier
        // snapshot lingers.
        scope.value = null
        vehicle?.let { v -> prefs.observeMarket(v).collect(MarketSnapshotCollector(scope)) }
    }
}
