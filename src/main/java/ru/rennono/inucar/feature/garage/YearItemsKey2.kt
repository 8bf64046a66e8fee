/*
 * Turns an item-based key function into an index-based one by looking up items[i].
 */
package ru.rennono.inucar.feature.garage

private class YearItemsKey2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
