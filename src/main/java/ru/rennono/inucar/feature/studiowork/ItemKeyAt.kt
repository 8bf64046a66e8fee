package ru.rennono.inucar.feature.studiowork

/** Ключ элемента сетки по его индексу. */
class ItemKeyAt(
    private val key: (StudioOrder) -> Any?,
    private val items: List<StudioOrder>,
) : (Int) -> Any? {

    /**
     * The index must fall within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
