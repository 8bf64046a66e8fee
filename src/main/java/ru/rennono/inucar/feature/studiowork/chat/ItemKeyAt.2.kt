/*
 * Maps a list index to the key computed for the item at that index.
 */
package ru.rennono.inucar.feature.studiowork.chat

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
