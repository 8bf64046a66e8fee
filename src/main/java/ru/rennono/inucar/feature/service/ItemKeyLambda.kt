/*
 * Adapts a per-item key function to lookups by index into items.
 */
package ru.rennono.inucar.feature.service

private class ItemKeyLambda(private val key: (Pair<Int?, String>) -> Any, private val items: List<Pair<Int?, String>>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
