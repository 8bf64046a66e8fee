/*
 * Serializable record of a member's payment in rubles, optionally linked to an order.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

@Serializable
internal data class MemberPayment(
    val id: String,
    val kind: String,
    val amountRubles: Long,
    val orderID: String? = null,
)
