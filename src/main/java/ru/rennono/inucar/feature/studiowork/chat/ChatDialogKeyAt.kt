/*
 * Turns a per-item key function into a per-index one by looking the item up in items.
 */
package ru.rennono.inucar.feature.studiowork.chat

private class ChatDialogKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
