/*
 * Serializable catalog; sections match each article's rubric field to a rubric id, so articles
 * that name no listed rubric appear in no section.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/**
 * sections is a getter with no backing field, so the grouping reruns on every access.
 */
@Serializable
data class ArticleCatalog(
    val version: Int,
    val indexURL: String,
    val rubrics: List<ArticleRubric>,
    val articles: List<Article>,
) {
    /** Разделы в порядке рубрик каталога; рубрики без статей пропускаются. */
    val sections: List<ArticleSection> get() = articles
        .groupBy { it.rubric }
        .let { byRubric ->
            rubrics.mapNotNull { rubric -> byRubric[rubric.id]?.let { ArticleSection(rubric, it) } }
        }
}
