package ru.rennono.inucar.feature.garage

/**
 * Each value names one display state of the market price.
 */
internal enum class MarketPricePresentation {
    Loading, Price, Empty, Offline, Error
}
