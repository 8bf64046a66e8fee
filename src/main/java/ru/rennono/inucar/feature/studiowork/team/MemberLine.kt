package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

/** Строка наряда. */
@Serializable
data class MemberLine(
    val id: String,
    val name: String,
    val quantity: Int,
    /** Цена за единицу; `null`, если цена неизвестна. */
    val priceRubles: Long? = null,
)
