/*
 * Enumerates five presentation states: loading, a price, empty, offline, or error.
 */
package ru.rennono.inucar.feature.garage

enum class MarketPricePresentation {
    Loading, Price, Empty, Offline, Error
}
