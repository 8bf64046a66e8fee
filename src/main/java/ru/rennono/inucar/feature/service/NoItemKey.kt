/*
 * A key function that returns null for every item.
 */
package ru.rennono.inucar.feature.service

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
