/*
 * Turns a per-order content-type function into an index-based one by looking up the order at that
 * index in items.
 */
package ru.rennono.inucar.feature.studiowork.team

import ru.rennono.inucar.data.StudioMemberOrder

class StudioMemberOrdersContentType(
    private val contentType: (StudioMemberOrder) -> Any?,
    private val items: List<StudioMemberOrder>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
