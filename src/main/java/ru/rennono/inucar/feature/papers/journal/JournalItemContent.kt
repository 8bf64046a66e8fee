/*
 * Renders one journal list entry by its index: either a news card or a story summary, then a row
 * of item actions, then an optional comment text. The class holds the shared screen state, so each
 * entry's callbacks and paging effect act on the same values. That state covers the route, the
 * like and comment maps, the news paging state and the refresh flag. A news entry draws its card
 * only when a news repository is present; without one, only its action row appears. Reaching the
 * load-more marker article launches an effect that pages in more news through the same refresh and
 * news state.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.stories.StoriesRepository
import ru.rennono.inucar.feature.papers.stories.StorySummary
import ru.rennono.inucar.ui.design.InUCarSpacing

internal class JournalItemContent(
    private val items: List<JournalItem>,
    private val news: JournalNewsRepository?,
    private val refreshing: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val newsState: MutableState<JournalNews>,
    private val newsLoaded: MutableState<Boolean>,
    private val stories: StoriesRepository,
    private val haptics: HapticFeedback,
    private val comments: SnapshotStateMap<String, Boolean>,
    private val route: MutableState<JournalRoute>,
    private val liked: SnapshotStateMap<String, Boolean>,
) {
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items; an index outside that range makes the list lookup
        // throw.
        val item = items[index]
        when (item) {
            is JournalItem.News -> {
                if (news != null) {
                    JournalNewsCard(
                        article = item.article,
                        news = news,
                        onOpen = {
                            openNewsArticle(
                                news = news,
                                item = item,
                                route = route,
                            )
                        },
                    )
                    // Reaching the load-more marker article fetches the next page.
                    if (!refreshing.value &&
                        newsState.value.shouldLoadMore(item.article.id)
                    ) {
                        // Keying the effect on the cursor and the article id restarts it only when
                        // one of them changes, so recomposing alone does not request the same page
                        // again. While refreshing is true, no load is launched at all.
                        LaunchedEffect(newsState.value.cursor, item.article.id) {
                            loadMoreNews(
                                news = news,
                                scope = coroutineScope,
                                refreshing = refreshing,
                                newsState = newsState,
                                newsLoaded = newsLoaded,
                            )
                        }
                    }
                }
            }
            is JournalItem.Tale -> StorySummary(
                story = item.story,
                repository = stories,
                open = {
                    openStory(
                        haptics = haptics,
                        route = route,
                    )
                },
            )
        }
        // The action row is drawn for every item, including a news item whose card was skipped
        // because the repository is null.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            JournalItemActions(
                item = item,
                liked = liked,
                comments = comments,
                haptics = haptics,
            )
        }
        // A missing key counts as collapsed; the comment body shows only when the map holds true
        // for this item's id.
        if (comments[item.id] == true) {
            Text(stringResource(R.string.papers_journal_comment_body))
        }
    }
}
