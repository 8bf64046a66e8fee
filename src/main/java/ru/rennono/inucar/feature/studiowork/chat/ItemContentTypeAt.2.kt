/*
 * Maps a list index to contentType applied to that item; an index outside items throws.
 */
package ru.rennono.inucar.feature.studiowork.chat

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
