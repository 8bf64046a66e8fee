/*
 * Returns the id of a StudioOrderLine, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object BookWithOrderLineLinesId {
    operator fun invoke(li: StudioOrderLine) = li.id
}
