package ru.rennono.inucar.feature.studiowork.clientorder

import kotlinx.serialization.Serializable
import ru.rennono.inucar.feature.studiowork.StudioOrderStatus

/**
 * Client-facing snapshot of one studio order.
 */
@Serializable
data class ClientOrderSnapshot(
    val studio: Studio,
    val order: Order,
    val car: Car? = null,
    val works: List<Work> = emptyList(),
    val money: Money? = null,
    val documents: Documents = Documents(),
) {
    /**
     * Every field defaults to empty, so a partial studio object still decodes.
     */
    @Serializable
    data class Studio(
        val name: String = "",
        val phone: String = "",
        val address: String = "",
    )

    /**
     * Status stays a raw string so an unknown value still decodes. Number and status have no
     * defaults, so a payload missing either fails to decode.
     */
    @Serializable
    data class Order(
        val number: String,
        /** One of [StudioOrderStatus.name]; resolve via [status]. */
        val status: String,
        val acceptedOn: String? = null,
        val dueOn: String? = null,
    )

    @Serializable
    data class Car(
        val title: String = "",
        val plate: String = "",
    )

    @Serializable
    data class Work(
        val name: String,
        val quantity: Int,
        val priceRubles: Long,
    )

    /**
     * Amounts are stored as sent; nothing here checks that remaining equals total minus paid.
     */
    @Serializable
    data class Money(
        val totalRubles: Long,
        val paidRubles: Long,
        val remainingRubles: Long,
    )

    /** Optional order documents; a null value means the document is absent. */
    @Serializable
    data class Documents(
        val naryad: String? = null,
        val inspection: String? = null,
    )

    /** The parsed [order].`status` as an enum, or null for a value this build doesn't know. */
    val status: StudioOrderStatus?
        get() = StudioOrderStatus.entries.find { it.name == order.status }
}
