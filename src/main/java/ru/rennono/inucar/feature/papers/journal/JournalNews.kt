/*
 * Holds paged news state: loaded articles, next-page cursor, failure, and editorial entries for
 * display.
 */
package ru.rennono.inucar.feature.papers.journal

data class JournalNews(
    val items: List<JournalArticle> = emptyList(),
    val cursor: String? = null,
    val consumed: Set<String> = emptySet(),
    val failure: JournalNewsFailureKind? = null,
    val bodies: List<String> = emptyList(),
    val etag: String? = null,
    val savedAtMillis: Long? = null,
    val editorial: List<JournalArticle> = emptyList(),
    val isEditorialSnapshot: Boolean = false,
    val offline: Boolean = false,
) {
    val failed: Boolean get() = failure != null

    val displayItems: List<JournalArticle>
        get() = journalNews(items, editorial)

    fun shouldLoadMore(afterId: String): Boolean {
        if (cursor == null || failed) return false
        // Loads more only when afterId is among the last two items, so for ids a, b, c it fires on
        // b or c. A null cursor or any failure stops paging.
        return items.takeLast(2).any { it.id == afterId }
    }
}
