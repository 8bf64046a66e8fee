/*
 * Captures a studio work order (studio contacts, order header, optional car and money, work lines
 * and document texts) as one kotlinx-serializable value whose fingerprint is recomputed from its
 * JSON on every read.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Studio work-order snapshot.
 */
@Serializable
data class StudioOrderLinkSnapshot(
    val studio: Studio,
    val order: Order,
    val car: Car? = null,
    val works: List<Work>,
    val money: Money? = null,
    val documents: Documents,
) {
    /** SHA-256 hex of the snapshot's JSON encoding. */
    val fingerprint: String get() = sha256Hex(studioJson.encodeToString(this))

    @Serializable
    data class Studio(val name: String, val phone: String, val address: String)

    @Serializable
    data class Order(
        val number: String,
        val status: StudioOrderStatus,
        val acceptedOn: String?,
        val dueOn: String?,
    )

    @Serializable
    data class Car(val title: String, val plate: String)

    @Serializable
    data class Work(val name: String, val quantity: Int, val priceRubles: Long)

    /**
     * The three sums are stored independently; nothing here checks that remaining equals total
     * minus paid.
     */
    @Serializable
    data class Money(
        val totalRubles: Long,
        val paidRubles: Long,
        val remainingRubles: Long,
    )

    /**
     * Both texts default to null, so either can be left out when constructing.
     */
    @Serializable
    data class Documents(
        val naryad: String? = null,
        val inspection: String? = null,
    )
}
