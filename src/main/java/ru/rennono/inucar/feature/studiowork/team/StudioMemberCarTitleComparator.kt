/*
 * Orders cars by their titles' natural order, using compareValues, which ranks null below any
 * value.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlin.comparisons.compareValues
import ru.rennono.inucar.data.StudioMemberCar

class StudioMemberCarTitleComparator : Comparator<StudioMemberCar> {
    override fun compare(a: StudioMemberCar, b: StudioMemberCar): Int = compareValues(a.title, b.title)
}
