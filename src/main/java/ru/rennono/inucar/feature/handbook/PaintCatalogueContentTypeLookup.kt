package ru.rennono.inucar.feature.handbook

/** Тип контента строки каталога по её индексу в списке. */
private class PaintCatalogueContentTypeLookup(
    private val contentType: (PaintRecord) -> Any?,
    private val items: List<PaintRecord>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
