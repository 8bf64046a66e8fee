/*
 * Returns the id of a StudioArticle, typed as that property declares.
 */
package ru.rennono.inucar.feature.studiowork

internal object ArchiveArticleId {
    operator fun invoke(article: StudioArticle) = article.id
}
