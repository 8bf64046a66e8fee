package ru.rennono.inucar.feature.studiowork

internal object EditOperationId {
    /**
     * Two money operations with equal ids give the same key here.
     */
    operator fun invoke(o: StudioMoneyOperation) = o.id
}
