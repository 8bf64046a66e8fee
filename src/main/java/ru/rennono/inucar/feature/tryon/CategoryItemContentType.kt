/*
 * Maps a list index to its category's content type through the wrapped per-item lambda.
 */
package ru.rennono.inucar.feature.tryon

internal class CategoryItemContentType(
    private val contentType: (item: LookCategory) -> Any?,
    private val items: List<LookCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
