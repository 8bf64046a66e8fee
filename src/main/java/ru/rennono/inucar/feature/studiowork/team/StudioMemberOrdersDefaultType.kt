/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.rennono.inucar.feature.studiowork.team

object StudioMemberOrdersDefaultType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
