/*
 * Content-type function that returns null for every item it is given.
 */
package ru.rennono.inucar.feature.studiowork

internal object ReportMonthNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
