/*
 * Turns a per-car content-type function into an index-based one by looking up the car at that
 * index in items.
 */
package ru.rennono.inucar.feature.studiowork.team

import ru.rennono.inucar.data.StudioMemberCar

class StudioMemberCarsContentType(
    private val contentType: (StudioMemberCar) -> Any?,
    private val items: List<StudioMemberCar>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
