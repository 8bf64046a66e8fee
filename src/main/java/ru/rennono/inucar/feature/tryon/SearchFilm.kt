/*
 * Each film's brand, code, names, full text and colour families are normalized once at
 * construction, and `score` ranks the film against a `SearchQuery`. Whole-phrase matches are
 * checked in fixed tiers: exact code, exact name, code prefix, then a compact-code substring. If
 * none of these match, the result is the sum of the per-token weights. Each brand-scoped tier
 * scores 5,000 above its plain counterpart, so a match on the remainder beats the same kind of
 * match on the full phrase.
 */
package ru.rennono.inucar.feature.tryon

/** Предварительно нормализованные поля плёнки для ранжирования поиска. */
internal class SearchFilm(val film: Film) {
    private val brand = normalizeCatalogText(film.brand)
    private val code = normalizeCatalogText(film.code)
    private val compactCode = code.replace(" ", "")
    private val names = buildList {
        film.name?.let { add(normalizeCatalogText(it)) }
        film.nameRu?.let { add(normalizeCatalogText(it)) }
        film.aliases?.forEach { add(normalizeCatalogText(it)) }
    }
    /**
     * These are single-space-split words from all names, used for whole-word and word-prefix token
     * matches.
     */
    private val words = names.flatMap { it.split(' ') }.toSet()
    private val text = normalizeCatalogText(listOfNotNull(
        film.brand, film.collection, film.code, film.name, film.nameRu,
        film.finish, film.material, film.notes,
    ).plus(film.aliases ?: emptyList()).joinToString(" "))
    /**
     * Text families come from colour words in the text; hex families come from the film's up to
     * three hex colours.
     */
    private val textFamilies = FilmColor.entries.filter { it.appearsIn(text) }.toSet()
    private val hexFamilies = listOfNotNull(film.hex, film.secondaryHex, film.tertiaryHex)
        .mapNotNull(::colorFromHex).toSet()

    fun score(query: SearchQuery): Int {
        val phrase = query.phrase
        /* Остаток запроса после бренда учитывается только для плёнок того же бренда. */
        val brandScoped = if (query.brand == film.brand) query.remainder else null
        if (exactCode(phrase)) return 1_000_000
        if (brandScoped != null && exactCode(brandScoped)) return 1_005_000
        if (phrase.text in names) return 900_000
        if (brandScoped != null && brandScoped.text in names) return 905_000
        if (codePrefix(phrase)) return 800_000
        if (brandScoped != null && codePrefix(brandScoped)) return 805_000
        // The three-character minimum stops very short queries from matching inside many codes.
        if (phrase.compactCode.length >= 3 && phrase.compactCode in compactCode) return 700_000
        return query.tokens.fold(0) { result, token ->
            if (token.ignored) result else {
                val value = tokenScore(token)
                // This non-local `return` exits `score` itself. One unmatched, non-ignored token
                // zeroes the whole result: tokens worth 2,000 and 0 give 0, not 2,000.
                if (value == 0) return 0 else result + value
            }
        }
    }

    private fun exactCode(phrase: SearchPhrase): Boolean =
        phrase.code == code || phrase.compactCode == compactCode

    private fun codePrefix(phrase: SearchPhrase): Boolean =
        phrase.code.length >= 2 && (code.startsWith(phrase.code) || compactCode.startsWith(phrase.compactCode))

    /* Каждый токен должен совпасть хоть с чем-то; берётся первый подходящий вес. */
    private fun tokenScore(token: SearchToken): Int = when {
        // The first true branch wins, so a token that matches the brand never gets a lower weight
        // from a later branch.
        token.brand == film.brand || token.text == brand -> 2_000
        token.code == code || token.code == compactCode -> 1_500
        token.code.length >= 2 && (code.startsWith(token.code) || compactCode.startsWith(token.code)) -> 800
        token.text in words -> 600
        token.finish == film.finish -> 500
        token.code.length >= 3 && token.code in compactCode -> 400
        token.family in textFamilies -> 400
        token.text.length >= 3 && words.any { it.startsWith(token.text) } -> 300
        token.family in hexFamilies -> 100
        token.text.length >= 2 && text.contains(token.text) -> 150
        else -> 0
    }
}
