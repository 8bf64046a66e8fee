/*
 * Rereads the market snapshot for a subject straight from the store.
 */
package ru.rennono.inucar.feature.dossier

import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSubject

private object MarketSnapshotReadAgain {
    private suspend fun onReadAgain(store: MarketPriceStore, subject: MarketSubject) = store.snapshot(subject)
}
