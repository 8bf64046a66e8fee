/*
 * Maps a grid index to the content type of the order there.
 */
package ru.rennono.inucar.feature.studiowork

class ItemContentTypeAt(
    private val contentType: (StudioOrder) -> Any?,
    private val items: List<StudioOrder>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
