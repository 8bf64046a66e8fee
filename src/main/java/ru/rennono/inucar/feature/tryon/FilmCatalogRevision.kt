/*
 * A film list tagged with the etag and revision it came from.
 */
package ru.rennono.inucar.feature.tryon

data class FilmCatalogRevision(
    val etag: String,
    val revision: String,
    val films: List<Film>,
)
