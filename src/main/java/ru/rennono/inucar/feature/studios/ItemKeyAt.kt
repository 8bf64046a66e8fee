/*
 * Turns a list index into the key computed for the item there.
 */
package ru.rennono.inucar.feature.studios

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = key.invoke(items[index])
}
