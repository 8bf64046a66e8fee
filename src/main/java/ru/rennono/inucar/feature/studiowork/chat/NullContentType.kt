/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.rennono.inucar.feature.studiowork.chat

private object NullContentType : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = null
}
