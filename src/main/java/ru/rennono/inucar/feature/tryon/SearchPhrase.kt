package ru.rennono.inucar.feature.tryon

/**
 * Фраза запроса в трёх видах: исходный текст, коды слов через пробел и коды
 * слов слитно.
 */
internal data class SearchPhrase(val text: String, val code: String, val compactCode: String) {

    /**
     * For tokens with codes "x" and "y": code is "x y", compactCode is "xy".
     */
    constructor(tokens: List<SearchToken>) : this(
        text = tokens.joinToString(" ") { it.text },
        code = tokens.joinToString(" ") { it.code },
        compactCode = tokens.joinToString("") { it.code },
    )
}
