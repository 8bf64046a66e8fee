/*
 * Maps a list index to the key computed for that item.
 */
package ru.rennono.inucar.feature.service

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
