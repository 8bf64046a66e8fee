package ru.rennono.inucar.feature.handbook

/** Ключ строки каталога по умолчанию — всегда null. */
private object PaintCatalogueNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever is passed in.
     */
    override fun invoke(item: Any?): Any? = null
}
