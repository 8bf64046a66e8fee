/*
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
package ru.rennono.inucar.feature.studiowork

internal class ReportMonthContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
