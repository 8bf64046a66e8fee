/*
 * Ignores its argument and always returns null as the content type.
 */
package ru.rennono.inucar.feature.studiowork

internal object NullItemContentType : (Any?) -> Any? { override fun invoke(index: Any?): Any? = null }
