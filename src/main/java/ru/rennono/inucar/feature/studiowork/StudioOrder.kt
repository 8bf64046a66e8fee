/*
 * Serializable studio order record holding client, car, status, dates and priced lines. Subtotal
 * and total are recomputed from the lines and discount on every read.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding.
 */
@Serializable
data class StudioOrder(
    val id: String,
    val number: Long,
    /** Момент создания заказа. */
    @Serializable(with = StudioInstantSerializer::class)
    val createdAt: Instant,
    val clientID: String,
    val carID: String? = null,
    val note: String = "",
    val status: StudioOrderStatus,
    /** Фактическая дата приёма и условленная дата сдачи. */
    @Serializable(with = StudioInstantSerializer::class)
    val acceptedOn: Instant? = null,
    @Serializable(with = StudioInstantSerializer::class)
    val dueOn: Instant? = null,
    val lines: List<StudioOrderLine> = emptyList(),
    val discountRubles: Long = 0,
    /** Момент выгрузки наряда. */
    @Serializable(with = StudioInstantSerializer::class)
    val naryadExportedAt: Instant? = null,
    /** Дата выдачи автомобиля клиенту. */
    @Serializable(with = StudioDaySerializer::class)
    val issuedOn: LocalDate? = null
) {
    /**
     * Adds each line's amount; with no lines the subtotal is 0.
     */
    val subtotalRubles: Long get() = lines.sumOf { it.amount }
    /**
     * The discount is clamped at zero: a subtotal of 1500 with a discount of 2000 gives 0, not
     * -500.
     */
    val totalRubles: Long get() = (subtotalRubles - discountRubles).coerceAtLeast(0)
    /** Номер для печати: «0007». */
    val numberDigits: String get() = number.toString().padStart(4, '0')
}
