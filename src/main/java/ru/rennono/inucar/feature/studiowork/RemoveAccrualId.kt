/*
 * Returns the id of a StudioAccrual, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object RemoveAccrualId {
    operator fun invoke(accrual: StudioAccrual) = accrual.id
}
