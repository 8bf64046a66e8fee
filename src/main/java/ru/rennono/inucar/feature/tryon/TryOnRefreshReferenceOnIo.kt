/*
 * Runs refreshReference on Dispatchers.IO and returns its snapshot; the calling coroutine suspends
 * until the refresh finishes.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Обновляет справочники в IO. */
suspend fun refreshReferenceOnIo(
    references: TryOnReferenceCatalog,
    base: TryOnCatalog,
    reference: TryOnReferenceCatalog.Snapshot,
    api: TryOnApi
): TryOnReferenceCatalog.Snapshot = withContext(Dispatchers.IO) {
    refreshReference(references, base, reference, api)
}
