package ru.rennono.inucar.feature.service

import java.time.LocalDate

/**
 * Расчёт «следующего» ТО: цель по пробегу и/или по дате, остаток до неё и срочность.
 */
data class NextService(
    /** Текущий учтённый пробег; null — не известен. */
    val currentKm: Int?,
    /** По какой отметке считаются км (null — не с чего). */
    val latestMark: MileageMark?,
    /** Целевой пробег ТО, км (null — не задан). */
    val targetKm: Long? = null,
    /** Целевая календарная дата (null — не задана). */
    val targetDate: LocalDate? = null,
    val kmLeft: Long? = null,
    val daysLeft: Long? = null,
    /** Прогнозная дата ТО. */
    val estimate: LocalDate? = null,
    val axis: ServiceAxis = ServiceAxis.None,
    val due: Due = Due.None,
) {
    /** Ближайшая дата ТО: по календарю и/или по прогнозу (что наступит раньше). */
    val soonestDate: LocalDate? get() = listOfNotNull(targetDate, estimate).minOrNull()
}
