/*
 * Catalog fetch result: a new body with etag and items hash, or NotModified.
 */
package ru.rennono.inucar.feature.tryon

sealed interface FilmCatalogResponse {
    data class Data(
        val body: ByteArray,
        val etag: String,
        val itemsSha: String,
    ) : FilmCatalogResponse
    data object NotModified : FilmCatalogResponse
}
