/*
 * Orders clients by name in natural order, using compareValues, which ranks a null name below any
 * value.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlin.comparisons.compareValues
import ru.rennono.inucar.data.StudioMemberClient

class StudioMemberClientNameComparator : Comparator<StudioMemberClient> {
    override fun compare(a: StudioMemberClient, b: StudioMemberClient): Int = compareValues(a.name, b.name)
}
