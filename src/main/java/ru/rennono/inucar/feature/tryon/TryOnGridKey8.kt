/*
 * Gives the grid a key for each index from its catalog option, and the lazy grid needs each of
 * these keys to be unique.
 */
package ru.rennono.inucar.feature.tryon

class TryOnGridKey8(
    private val key: (CatalogOption) -> Any,
    private val items: List<CatalogOption>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
