/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.rennono.inucar.feature.studiowork.chat

private class NullContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
