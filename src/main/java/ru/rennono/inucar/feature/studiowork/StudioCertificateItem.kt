/*
 * One certificate line, priced by quantity times rubles, with negative values and a missing price
 * counted as zero.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
data class StudioCertificateItem(
    val id: String,
    val serviceID: String? = null,
    val name: String = "",
    val qty: Int = 1,
    val priceRubles: Long? = null,
) {
    // Saturates at Long.MAX_VALUE instead of overflowing.
    val total: Long get() {
        val safeQty = qty.coerceAtLeast(0)
        val safePrice = (priceRubles ?: 0L).coerceAtLeast(0L)
        // With qty 2, any price above Long.MAX_VALUE / 2 hits the cap.
        if (safeQty != 0 && safePrice > Long.MAX_VALUE / safeQty) return Long.MAX_VALUE
        return (safeQty.toLong() * safePrice)
    }
}
