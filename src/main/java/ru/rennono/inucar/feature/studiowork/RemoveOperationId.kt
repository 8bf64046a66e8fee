/*
 * Returns the id of a StudioMoneyOperation, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object RemoveOperationId {
    operator fun invoke(operation: StudioMoneyOperation) = operation.id
}
