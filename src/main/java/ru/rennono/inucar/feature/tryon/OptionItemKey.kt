/*
 * Turns the per-option key lambda into an index-based, non-null key lookup.
 */
package ru.rennono.inucar.feature.tryon

internal class OptionItemKey(
    private val key: (item: CatalogOption) -> Any,
    private val items: List<CatalogOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
