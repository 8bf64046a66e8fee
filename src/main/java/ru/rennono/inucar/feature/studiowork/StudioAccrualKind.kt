/*
 * Serializable accrual kinds; kotlinx serialization writes each lowercase constant name as is.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioAccrualKind {
    manual,
    deduction,
}
