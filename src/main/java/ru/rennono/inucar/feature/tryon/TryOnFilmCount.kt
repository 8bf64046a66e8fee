package ru.rennono.inucar.feature.tryon

import java.io.File

/**
 * Number of looks available for fitting: the count of the cached catalog revision once one has been seen,
 * otherwise the count of the bundled catalog.
 */
internal class TryOnFilmCount(file: File, bundled: ByteArray) {
    private val bundledCount by lazy { tryOnJson.decodeFromString<List<Film>>(bundled.decodeToString()).size }
    private val catalog = TryOnCatalogRefresh(file, filmCatalogSha(bundled))

    /** Count of the last cached revision seen, or `null` while none has been seen yet. */
    private var lastKnownCount: Int? = null

    fun count(): Int {
        // A count once seen is kept if cached() later returns null, so it never falls back to the
        // bundled count.
        catalog.cached()?.films?.let { lastKnownCount = it.size }
        return lastKnownCount ?: bundledCount
    }
}
