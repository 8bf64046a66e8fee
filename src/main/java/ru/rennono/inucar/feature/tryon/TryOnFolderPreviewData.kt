/*
 * Merges incoming rows with retained rows, then keeps only those the owner's cache reports
 * visible.
 */
package ru.rennono.inucar.feature.tryon

/** Объединяет строки с предыдущей историей или сохранённым кэшем. */
fun folderPreviewData(
    loadedHistory: Boolean,
    previous: List<TryOnGarageItem>,
    resultCache: TryOnResultCache,
    owner: String,
    cached: List<TryOnGarageItem>,
    rows: List<TryOnGarageItem>
): List<TryOnGarageItem> {
    // Once history has loaded, previous rows are retained instead of the cache's stored rows.
    val retained = if (loadedHistory) previous else resultCache.retained(owner, cached)
    return resultCache.visible(owner, mergeTryOnResults(rows, retained))
}
