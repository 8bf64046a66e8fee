/*
 * Key function that returns null for any argument it receives.
 */
package ru.rennono.inucar.feature.studiowork.chat

private object NullItemKey : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = null
}
