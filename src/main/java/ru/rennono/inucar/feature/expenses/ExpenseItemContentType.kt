package ru.rennono.inucar.feature.expenses

/**
 * Maps an item index to the content type of the item at that index.
 */
private class ExpenseItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    /** Type the item at [index]. */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
