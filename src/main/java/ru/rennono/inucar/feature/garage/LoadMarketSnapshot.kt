/*
 * Forwards the target's subject to the store's refresh and hands back whatever snapshot it yields,
 * which may be null.
 */
package ru.rennono.inucar.feature.garage

import ru.rennono.inucar.feature.expenses.ownership.MarketEstimateTarget

internal suspend fun MarketPriceStore.loadMarketSnapshot(target: MarketEstimateTarget): MarketSnapshot? {
    return refresh(target.subject)
}
