package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate
import kotlinx.serialization.Serializable

/** Начисление (ручное/удержание). */
@Serializable
data class StudioAccrual(
    val id: String,
    @Serializable(with = StudioDaySerializer::class)
    val day: LocalDate,
    val staffID: String,
    val kind: StudioAccrualKind,
    val amountRubles: Long,
    val orderID: String? = null,
    val comment: String = "",
)
