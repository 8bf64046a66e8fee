/*
 * Decodes a member-book JSON payload into a StudioMemberBook with sorted orders, decoded clients
 * and cars, and income totals per order. Every list goes through rows, where a missing or null key
 * gives an empty list.
 */
package ru.rennono.inucar.data

import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

internal fun memberBook(payload: String): StudioMemberBook {
    val document = apiJson.decodeFromString(StudioMemberBookResponse.serializer(), payload)
    val book = document.book
    val payments = book.rows<StudioMemberPayment>("operations")
        .filter { it.kind == "income" && it.orderID != null }
    // Keys are lowercased, so the same ID in different case shares one total: 500 on "A1" plus 300
    // on "a1" gives "a1" → 800.
    val totals = payments.groupingBy { checkNotNull(it.orderID).lowercase(Locale.ROOT) }
        .fold(0L) { total, payment -> total + payment.amountRubles }

    return StudioMemberBook(
        role = document.role,
        sortedOrders = book.rows<StudioMemberOrder>("orders")
            .sortedWith(compareBy<StudioMemberOrder> { it.status.rank }.thenByDescending { it.number }),
        clients = book.rows("clients"),
        cars = book.rows("cars"),
        payments = totals,
    )
}

private inline fun <reified T> JsonObject.rows(name: String): List<T> {
    val value = this[name] ?: return emptyList()
    if (value is JsonNull) return emptyList()
    // A present value that is not an array fails the whole decode instead of being skipped.
    val array = value as? JsonArray ?:
        throw SerializationException("Expected array for $name")
    return array.decodedRows()
}

// Rows that fail to decode are skipped.
private inline fun <reified T> JsonArray.decodedRows(): List<T> =
    mapNotNull { element ->
        try {
            apiJson.decodeFromJsonElement(serializer<T>(), element)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
