/*
 * Turns a per-car key function into an index-based one, returning the key for the car at that
 * index.
 */
package ru.rennono.inucar.feature.studiowork.team

import ru.rennono.inucar.data.StudioMemberCar

class StudioMemberCarsKey(
    private val key: (StudioMemberCar) -> Any,
    private val items: List<StudioMemberCar>
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
