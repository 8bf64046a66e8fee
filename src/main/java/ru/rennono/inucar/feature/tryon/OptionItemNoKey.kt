/*
 * Stateless singleton that ignores its argument and always returns null.
 */
package ru.rennono.inucar.feature.tryon

internal object OptionItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
