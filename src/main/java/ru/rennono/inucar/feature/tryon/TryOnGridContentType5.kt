/*
 * Gives the grid each index's film content type by reading the film from items.
 */
package ru.rennono.inucar.feature.tryon

class TryOnGridContentType5(
    private val contentType: (Film) -> Any?,
    private val items: List<Film>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
