/*
 * A function object that ignores its argument and returns null for every item.
 */
package ru.rennono.inucar.feature.garage

private object YearItemsNullKey1 : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
