/*
 * Turns the per-preset key lambda into an index-based, non-null key lookup.
 */
package ru.rennono.inucar.feature.tryon

internal class PresetItemKey(
    private val key: (item: LookPreset) -> Any,
    private val items: List<LookPreset>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
