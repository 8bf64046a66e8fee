/*
 * Screens the journal moves between; Write carries a story draft and Article the article to show.
 */
package ru.rennono.inucar.feature.papers.journal

import ru.rennono.inucar.feature.papers.stories.StoryDraft

internal sealed interface JournalRoute {
    data object Feed : JournalRoute
    data object Stories : JournalRoute
    data class Write(val draft: StoryDraft) : JournalRoute
    data class Article(val article: JournalArticle) : JournalRoute
}
