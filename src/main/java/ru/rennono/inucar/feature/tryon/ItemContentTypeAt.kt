/*
 * Maps a list index to the content type of the item there.
 */
package ru.rennono.inucar.feature.tryon

internal class ItemContentTypeAt<T>(
    private val contentType: (T?) -> Any?,
    private val items: List<T?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
