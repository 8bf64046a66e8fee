/*
 * Filters films by an optional finish, then ranks them against the query. An empty normalized
 * query returns every filtered film in input order; otherwise only films with a positive score
 * remain, sorted by descending score with ties broken by id.
 */
package ru.rennono.inucar.feature.tryon

class FilmSearchIndex(films: List<Film>) {
    private val entries: List<SearchFilm> = films.map(::SearchFilm)

    fun search(query: String, finish: FilmFinish?): List<Film> {
        val normalized = normalizeCatalogText(query)
        // A normalized query longer than 512 characters returns nothing.
        if (normalized.length > 512) return emptyList()

        val candidates = entries.filter { finish == null || FilmFinish.from(it.film.finish) == finish }
        if (normalized.isEmpty()) return candidates.map { it.film }

        val tokens = SearchQuery(normalized)
        return candidates
            .mapNotNull { entry ->
                val score = entry.score(tokens)
                if (score > 0) entry.film to score else null
            }
            .sortedWith(compareByDescending<Pair<Film, Int>> { it.second }.thenBy { it.first.id })
            .map { it.first }
    }
}
