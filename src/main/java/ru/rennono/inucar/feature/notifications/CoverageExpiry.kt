/*
 * Holds one coverage's id, its kind and a calendar day.
 */
package ru.rennono.inucar.feature.notifications

import java.time.LocalDate

internal data class CoverageExpiry(val id: String, val kind: CoverageKind, val day: LocalDate)
