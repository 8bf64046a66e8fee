/*
 * Adapts a per-item key lambda into an index-based key lookup over items.
 */
package ru.rennono.inucar.feature.tryon

private class TryOnHistoryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
