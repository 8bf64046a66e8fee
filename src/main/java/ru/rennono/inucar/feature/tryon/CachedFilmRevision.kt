package ru.rennono.inucar.feature.tryon

// Reads the cached film catalog revision.
suspend fun TryOnCatalogRefresh.cachedFilmRevision(): FilmCatalogRevision? = cached()
