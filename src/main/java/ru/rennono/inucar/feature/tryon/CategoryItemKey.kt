/*
 * Turns the per-category key lambda into an index-based one by looking up items.
 */
package ru.rennono.inucar.feature.tryon

internal class CategoryItemKey(
    private val key: (item: LookCategory) -> Any?,
    private val items: List<LookCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
