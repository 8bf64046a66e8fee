/*
 * Turns a per-order key function into an index-based one, returning the key for the order at that
 * index.
 */
package ru.rennono.inucar.feature.studiowork.team

import ru.rennono.inucar.data.StudioMemberOrder

class StudioMemberOrdersKey(
    private val key: (StudioMemberOrder) -> Any,
    private val items: List<StudioMemberOrder>
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
