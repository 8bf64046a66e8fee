/*
 * Holds a default article's id, integer label, kind and symbol.
 */
package ru.rennono.inucar.feature.studiowork

internal data class DefaultArticle(
    val id: String,
    val label: Int,
    val kind: StudioArticleKind,
    val symbol: String
)
