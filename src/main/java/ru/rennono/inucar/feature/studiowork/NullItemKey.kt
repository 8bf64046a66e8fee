/*
 * Ignores its argument and always returns null, giving no item key.
 */
package ru.rennono.inucar.feature.studiowork

internal object NullItemKey : (Any?) -> Any? { override fun invoke(index: Any?): Any? = null }
