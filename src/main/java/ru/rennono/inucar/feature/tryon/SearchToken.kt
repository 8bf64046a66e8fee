package ru.rennono.inucar.feature.tryon

/**
 * Одно слово ввода со всеми признаками, по которым его опознаёт каталог.
 */
internal class SearchToken(val text: String) {
    /** Слово, приведённое к виду кода каталога. */
    val code = foldCatalogCode(text)

    /** Слово начинается с одного из игнорируемых слов. */
    val ignored = ignoredSearchWords.any(text::startsWith)

    /** Бренд, который называет слово, или `null`. */
    val brand = searchBrandAliases[text]

    /** Финиш: точное совпадение или начало слова, если термин не короче трёх букв. */
    val finish = searchFinishes.firstOrNull { (term, _) ->
        text == term || (term.length >= 3 && text.startsWith(term))
    }?.second

    /** Первое семейство цвета, которое узнаёт слово. */
    val family = FilmColor.entries.firstOrNull { it.recognizes(text) }
}
