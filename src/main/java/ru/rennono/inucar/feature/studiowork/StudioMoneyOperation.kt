package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.Serializable

/** Приход/расход/оборот счёта. */
@Serializable
public data class StudioMoneyOperation(
    val id: String,
    @Serializable(with = StudioInstantSerializer::class)
    val createdAt: Instant,
    @Serializable(with = StudioDaySerializer::class)
    val day: LocalDate,
    val kind: StudioOperationKind,
    val amountRubles: Long,
    val accountID: String,
    val toAccountID: String? = null,
    val articleID: String? = null,
    val orderID: String? = null,
    val recurringID: String? = null,
    @Serializable(with = StudioMonthSerializer::class)
    val recurringMonth: YearMonth? = null,
    val comment: String = "",
    val staffID: String? = null,
) {
    /** true, если это приход, привязанный к наряду. */
    public val isOrderPayment: Boolean get() = kind == StudioOperationKind.income && orderID != null
}
