package ru.rennono.inucar.feature.handbook

/** Ключ строки каталога по её индексу в списке. */
private class PaintCatalogueKeyLookup(
    private val key: (PaintRecord) -> Any,
    private val items: List<PaintRecord>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
