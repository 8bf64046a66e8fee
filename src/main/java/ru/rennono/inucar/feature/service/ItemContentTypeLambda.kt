/*
 * Adapts a per-item content-type function to lookups by list index.
 */
package ru.rennono.inucar.feature.service

private class ItemContentTypeLambda(private val contentType: (Pair<Int?, String>) -> Any?, private val items: List<Pair<Int?, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
