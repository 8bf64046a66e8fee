/*
 * Holds a low–high price pair and a boolean observedExtremes flag.
 */
package ru.rennono.inucar.feature.garage

data class MarketSpread(
    val low: Long,
    val high: Long,
    val observedExtremes: Boolean,
)
