package ru.rennono.inucar.feature.tryon

/**
 * Значение по умолчанию для элемента списка: всегда `null`.
 */
@Suppress("unused")
internal object DefaultItemKey : (Any?) -> Any? { override fun invoke(v: Any?): Any? = null }
