/*
 * Holds one mileage reading in kilometres, with an optional date and note and an ordinal.
 */
package ru.rennono.inucar.feature.dossier

import java.time.LocalDate

data class ClassicMileageMark(
    val km: Int,
    val date: LocalDate?,
    val note: String?,
    val ordinal: Int,
)
