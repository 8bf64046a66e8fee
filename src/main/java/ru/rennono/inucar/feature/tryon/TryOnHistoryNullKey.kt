/*
 * A key function that ignores its argument and always returns null.
 */
package ru.rennono.inucar.feature.tryon

private object TryOnHistoryNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
