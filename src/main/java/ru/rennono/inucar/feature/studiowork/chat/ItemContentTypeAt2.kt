/*
 * Index-based content-type lookup: it applies contentType to the item stored at that position.
 */
package ru.rennono.inucar.feature.studiowork.chat

private class ItemContentTypeAt2<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
