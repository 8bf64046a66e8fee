/*
 * One feed page: articles, the next-page cursor, and an optional update stamp.
 */
package ru.rennono.inucar.feature.papers.journal

data class JournalPage(
    val items: List<JournalArticle>,
    val cursor: String?,
    val updatedAt: String? = null,
)
