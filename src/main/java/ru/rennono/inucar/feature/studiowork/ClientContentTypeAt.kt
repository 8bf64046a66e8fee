/*
 * Turns an index into the content type of that client; bad indexes throw.
 */
package ru.rennono.inucar.feature.studiowork

internal class ClientContentTypeAt(
    private val contentType: (StudioClient) -> Any?,
    private val items: List<StudioClient>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
