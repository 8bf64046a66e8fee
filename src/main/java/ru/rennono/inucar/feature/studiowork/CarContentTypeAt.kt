/*
 * Turns an index into the content type of that car; bad indexes throw.
 */
package ru.rennono.inucar.feature.studiowork

internal class CarContentTypeAt(
    private val contentType: (StudioCar) -> Any?,
    private val items: List<StudioCar>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
