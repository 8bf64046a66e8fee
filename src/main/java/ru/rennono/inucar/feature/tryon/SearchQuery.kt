package ru.rennono.inucar.feature.tryon

/**
 * Запрос, разбитый на слова по пробелам, с выделенным брендом.
 */
internal class SearchQuery(text: String) {
    /**
     * Splitting on single spaces keeps empty words. "a  b" gives three tokens, and empty text
     * gives one, so tokens is never empty.
     */
    val tokens = text.split(' ').map(::SearchToken)

    // Бренд учитывается, только если кроме него в запросе есть другие слова.
    private val brandIndex: Int? = tokens
        .indexOfFirst { it.brand != null }
        .takeIf { it >= 0 && tokens.size > 1 }

    /** Бренд первого слова, которое его называет. */
    val brand: String? = brandIndex?.let { tokens[it].brand }

    /** Запрос без слова с брендом; `null`, если бренда нет. */
    val remainder = brandIndex?.let { i -> SearchPhrase(tokens.filterIndexed { j, _ -> j != i }) }

    /** Весь запрос целиком. */
    val phrase = SearchPhrase(tokens)
}
