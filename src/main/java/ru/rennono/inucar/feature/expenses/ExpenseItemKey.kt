package ru.rennono.inucar.feature.expenses

/** Maps an item index to the key of the item at that index. */
private class ExpenseItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    /** Key the item at [index]. */
    override fun invoke(index: Int): Any? = key(items[index])
}
