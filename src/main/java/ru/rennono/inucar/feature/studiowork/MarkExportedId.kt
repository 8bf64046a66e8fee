/*
 * Returns the id of a StudioOrder, widened to Any instead of its declared type.
 */
package ru.rennono.inucar.feature.studiowork

internal object MarkExportedId {
    operator fun invoke(order: StudioOrder): Any = order.id
}
