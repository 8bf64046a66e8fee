/*
 * Pairs one rubric with a list of articles; unlike the rubric, it is not serializable.
 */
package ru.rennono.inucar.feature.handbook

data class ArticleSection(
    val rubric: ArticleRubric,
    val articles: List<Article>,
)
