/*
 * Wraps journal articles and stories in one sealed feed item type that exposes a common id and
 * date.
 */
package ru.rennono.inucar.feature.papers.journal

import java.time.Instant
import ru.rennono.inucar.feature.papers.stories.Story

sealed interface JournalItem {
    val id: String
    val date: Instant

    data class News(val article: JournalArticle) : JournalItem {
        /**
         * The kind prefix keeps ids distinct when an article and a story share the same raw id.
         */
        override val id: String get() = "news-${article.id}"
        override val date: Instant get() = article.published
    }

    data class Tale(val story: Story) : JournalItem {
        override val id: String get() = "story-${story.id}"
        override val date: Instant get() = story.sortDate
    }
}
