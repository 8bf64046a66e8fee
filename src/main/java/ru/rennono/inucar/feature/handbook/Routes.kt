/*
 * Constant handbook route strings; only Chapter and PaintRecord end in a slash.
 */
package ru.rennono.inucar.feature.handbook

object Routes {
    const val Links = "links"
    const val Guide = "guide"
    const val Paint = "paint"
    const val Chapter = "chapter/"
    const val Articles = "articles"
    const val PaintRecord = "paint/"
    const val ManualPaint = "manual-paint"
}
