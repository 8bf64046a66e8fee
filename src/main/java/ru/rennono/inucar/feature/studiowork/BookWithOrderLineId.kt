/*
 * Returns the id of a StudioOrder, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object BookWithOrderLineId {
    operator fun invoke(order: StudioOrder) = order.id
}
