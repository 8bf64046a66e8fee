/*
 * Serializable record of a named studio article with a kind, a symbol and an archive flag that
 * defaults to false.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
data class StudioArticle(
    val id: String,
    val name: String,
    val kind: StudioArticleKind,
    val symbol: String,
    val isArchived: Boolean = false,
)
