/*
 * Returns the reference catalog's cached snapshot for the given base.
 */
package ru.rennono.inucar.feature.tryon

fun cachedReference(
    references: TryOnReferenceCatalog,
    base: TryOnCatalog
): TryOnReferenceCatalog.Snapshot = references.cached(base)
