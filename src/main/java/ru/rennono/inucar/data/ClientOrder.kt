/*
 * Kotlinx serialization data classes describing an order status payload: a ClientOrder holds a
 * required Snapshot and an optional Signing. The Snapshot groups nested records for the studio,
 * order, car, works, money and documents. Properties with a null default may be absent from the
 * input.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/**
 * Модели экрана «Состояние заказа»: снимок заказа и состояние подписи.
 */
@Serializable
data class ClientOrder(
    val order: Snapshot,
    val signing: Signing? = null,
) {
    /**
     * The works and documents properties have no default, so decoding fails when either key is
     * missing.
     */
    @Serializable
    data class Snapshot(
        val studio: Studio,
        val order: Order,
        val car: Car? = null,
        val works: List<Work>,
        val money: Money? = null,
        val documents: Documents,
    )

    /** Контакты мастерской. */
    @Serializable
    data class Studio(val name: String, val phone: String, val address: String)

    /**
     * Status and both dates stay raw strings and are never parsed here.
     */
    @Serializable
    data class Order(
        val number: String,
        val status: String,
        val acceptedOn: String? = null,
        val dueOn: String? = null,
    )

    @Serializable
    data class Car(val title: String, val plate: String)

    @Serializable
    data class Work(val name: String, val quantity: Int, val priceRubles: Long)

    @Serializable
    data class Money(val totalRubles: Long, val paidRubles: Long, val remainingRubles: Long)

    /**
     * Either document field may be missing independently of the other.
     */
    @Serializable
    data class Documents(val naryad: String? = null, val inspection: String? = null)

    /**
     * Состояние подписи для блока «Согласование»; null, если в ответе блока нет.
     */
    @Serializable
    data class Signing(
        val requestID: String,
        val status: String,
        val expiresAt: String,
        val signedAt: String? = null,
    )
}
