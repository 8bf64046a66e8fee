package ru.rennono.inucar.feature.studiowork

import java.time.LocalDate

/** Проводка расчета мастера. Начисления: work, salary, manual.
 *  Изъятия: deduction, payout. signedRubles учитывает знак. */
data class StudioPayrollEntry(
    val id: String,
    val staffID: String,
    val day: LocalDate,
    val kind: StudioPayrollKind,
    val rubles: Long,
    val sourceID: String? = null,
    val note: String = "",
) {
    /** со знаком: начисление +, удержание/выплата −. */
    val signedRubles: Long get() = if (kind.accrues) rubles else -rubles
}
