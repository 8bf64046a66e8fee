/*
 * Holds one reminder's lead, firing instant and target calendar date.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import java.time.LocalDate

data class ReminderTouch(val lead: Int, val fire: Instant, val target: LocalDate)
