package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/** Пользовательский счёт учёта ДДС. */
@Serializable
data class StudioMoneyAccount(
    val id: String,
    val name: String,
    val kind: StudioMoneyAccountKind,
    /** Начальный остаток в рублях. */
    val openingRubles: Long = 0,
    val isHidden: Boolean = false,
)
