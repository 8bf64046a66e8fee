/*
 * Key function that ignores its item and always returns null.
 */
package ru.rennono.inucar.feature.studios

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(
        item: Any?,
    ): Void? = null
}
