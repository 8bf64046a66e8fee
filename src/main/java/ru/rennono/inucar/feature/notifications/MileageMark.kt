/*
 * Records a kilometre reading for a date, with an optional timestamp.
 */
package ru.rennono.inucar.feature.notifications

import java.time.Instant
import java.time.LocalDate

data class MileageMark(val date: LocalDate, val km: Int, val markedAt: Instant? = null)
