/*
 * Gives the grid the content type of the catalog option found at each index in items.
 */
package ru.rennono.inucar.feature.tryon

class TryOnGridContentType14(
    private val contentType: (CatalogOption) -> Any?,
    private val items: List<CatalogOption>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
