/*
 * Fetches a market snapshot for a subject by delegating to the store, which may return null.
 */
package ru.rennono.inucar.feature.dossier

import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSnapshot
import ru.rennono.inucar.feature.garage.MarketSubject

internal object MarketSnapshotLoader {
    suspend fun load(store: MarketPriceStore, request: MarketSubject): MarketSnapshot? = store.snapshot(request)
}
