package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes the film catalog from the API on the IO dispatcher.
suspend fun TryOnCatalogRefresh.updateFilmCatalog(
    cached: FilmCatalogRevision?,
    api: TryOnApi,
): FilmCatalogRevision? = withContext(Dispatchers.IO) {
    // Passed uncalled, so any call refresh makes runs on IO.
    refresh(cached, api::filmCatalog)
}
