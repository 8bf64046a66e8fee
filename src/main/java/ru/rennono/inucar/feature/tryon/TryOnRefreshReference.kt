package ru.rennono.inucar.feature.tryon

/** Обновляет справочники через API. */
suspend fun refreshReference(
    references: TryOnReferenceCatalog,
    base: TryOnCatalog,
    reference: TryOnReferenceCatalog.Snapshot,
    api: TryOnApi
): TryOnReferenceCatalog.Snapshot =
    references.refresh(base, reference, api.fetchReferenceCatalog())
