package ru.rennono.inucar.feature.tryon

// Reads the cached reference snapshot over the given base catalog.
suspend fun TryOnReferenceCatalog.cachedReferenceSnapshot(base: TryOnCatalog): TryOnReferenceCatalog.Snapshot =
    cached(base)
