/*
 * Turns a key computed from a film into a key looked up by index, and the lazy grid needs each of
 * these keys to be unique.
 */
package ru.rennono.inucar.feature.tryon

class TryOnGridKey5(
    private val key: (Film) -> Any,
    private val items: List<Film>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
