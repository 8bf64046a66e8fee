/*
 * Orders studio orders by their number from highest to lowest.
 */
package ru.rennono.inucar.feature.studiowork

class OrderNumberDescending : Comparator<StudioOrder> {
    override fun compare(first: StudioOrder, second: StudioOrder): Int = second.number.compareTo(first.number)
}
