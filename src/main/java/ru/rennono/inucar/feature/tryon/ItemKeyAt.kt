package ru.rennono.inucar.feature.tryon

/** Ключ элемента списка по его индексу. */
internal class ItemKeyAt<T>(
    private val key: (T?) -> Any?,
    private val items: List<T?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
