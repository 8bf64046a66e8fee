/*
 * Maps a grid index to its option's content type through the wrapped per-item lambda.
 */
package ru.rennono.inucar.feature.tryon

internal class OptionItemContentType(
    private val contentType: (item: CatalogOption) -> Any?,
    private val items: List<CatalogOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
