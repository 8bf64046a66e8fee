/*
 * Serializable payment record: rubles amount, kind label, optional order ID.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StudioMemberPayment(
    val orderID: String? = null,
    val amountRubles: Int,
    val kind: String
)
