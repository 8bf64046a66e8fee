/*
 * Returns the key of the car at an index; bad indexes throw.
 */
package ru.rennono.inucar.feature.studiowork

internal class CarKeyAt(
    private val key: (StudioCar) -> Any,
    private val items: List<StudioCar>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
