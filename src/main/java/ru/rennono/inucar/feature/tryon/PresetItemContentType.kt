/*
 * Maps a grid index to its preset's content type through the wrapped per-item lambda.
 */
package ru.rennono.inucar.feature.tryon

internal class PresetItemContentType(
    private val contentType: (item: LookPreset) -> Any?,
    private val items: List<LookPreset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
