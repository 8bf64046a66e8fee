/*
 * Ties an order line to a staff ID and the rubles accrued for it.
 */
package ru.rennono.inucar.feature.studiowork

internal data class StudioLineAccrual(
    val line: StudioOrderLine,
    val staffID: String,
    val rubles: Long,
)
