/*
 * Comparator that orders studio cars by createdAt, newest first.
 */
package ru.rennono.inucar.feature.studiowork

import kotlin.comparisons.compareValues

/** Сортировка списка по убыванию createdAt. */
class CreatedAtDescending : Comparator<StudioCar> {
    /**
     * Arguments are swapped, so later values sort earlier.
     */
    override fun compare(o1: StudioCar, o2: StudioCar): Int = compareValues(o2.createdAt, o1.createdAt)
}
