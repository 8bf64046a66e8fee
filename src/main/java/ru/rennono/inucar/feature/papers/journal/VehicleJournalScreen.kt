/*
 * Draws a vehicle's journal: a feed that mixes the vehicle's stories with news articles, an
 * article reader, and hand-offs to the stories viewer and the story editor. The main composable
 * owns all shared state: the route, the loaded news, the refreshing flag, the reload counter, the
 * filter, and the per-item like and comment maps. It passes these mutable holders to the card,
 * paging and action helpers, which change the screen only by writing into them. News first shows
 * the repository's cached copy, which a refresh then replaces. Paging reuses the same refreshing
 * flag, and opening an article marks it read before the route switches.
 */
package ru.rennono.inucar.feature.papers.journal

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.papers.documents.PaperCard
import ru.rennono.inucar.feature.papers.documents.PapersHeader
import ru.rennono.inucar.feature.papers.documents.decodePaperImage
import ru.rennono.inucar.feature.papers.stories.DraftSlot
import ru.rennono.inucar.feature.papers.stories.StoriesRepository
import ru.rennono.inucar.feature.papers.stories.Story
import ru.rennono.inucar.feature.papers.stories.StoryEditor
import ru.rennono.inucar.feature.papers.stories.VehicleStoriesScreen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * The lab journal of a vehicle: its stories and the news feed (live from the journal host in a
 * debug build, else the bundled editorial feed), with the article reader and the story path.
 */
@Composable
fun VehicleJournalScreen(vehicleId: String, local: LocalRecords, onBack: () -> Unit) {
    val context = LocalContext.current
    val news = remember(context) { JournalNewsRepository(context, internalLive = true) }
    val stories = remember(local, vehicleId) { StoriesRepository(context, local, vehicleId) }
    // Feed is the starting view. Stories and Write replace the whole screen, while Article
    // replaces only the list under the header.
    val route = remember { mutableStateOf<JournalRoute>(JournalRoute.Feed) }
    // newsLoaded stays false until the first load attempt ends, whether it succeeds or fails. It
    // decides whether the cache is read and whether the loading row is shown.
    val newsState = remember { mutableStateOf(JournalNews()) }
    val newsLoaded = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Bumping this counter, as the retry button does, restarts the LaunchedEffect that is keyed on
    // it.
    val reload = remember { mutableIntStateOf(0) }
    // Only the filter survives recreation. The like and comment maps below are keyed by item id
    // and start empty each time the screen enters composition.
    val filter = rememberSaveable { mutableStateOf(JournalFilter.ALL) }
    val liked = remember { mutableStateMapOf<String, Boolean>() }
    val comments = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The initial value is success with an empty list, so the feed renders before any story
    // arrives. Upstream errors go to the handler instead of ending the producer with an exception.
    // The storyLoad.isFailure check below drives the error row.
    val storyLoad = produceState<Result<List<Story>>>(Result.success(emptyList()), stories) {
        val handler = JournalStoriesErrorHandler(this)
        stories.stories.catch { handler(this, it) }.collect(JournalStoriesCollector(this))
    }.value
    // The garage is observed here only to find this vehicle's photo for the stories entry.
    val garage = produceState<Result<List<ru.rennono.inucar.data.Vehicle>>>(Result.success(emptyList()), local) {
        val handler = JournalGarageErrorHandler(this)
        local.observeVehicles().catch { handler(this, it) }.collect(JournalGarageCollector(this))
    }.value
    // The effect reruns for each new reload value. On the first run newsLoaded is false, so the
    // cached copy is shown before refreshIfStale. Later reloads skip the cache and refresh from
    // the news already on screen.
    LaunchedEffect(news, reload.intValue) {
        refreshing.value = true
        try {
            if (!newsLoaded.value) newsState.value = news.cached()
            newsState.value = news.refreshIfStale(newsState.value)
        } finally {
            refreshing.value = false
            newsLoaded.value = true
        }
    }
    // From any route other than Feed, back returns to the feed. Only from the feed does it leave
    // the journal.
    val back: () -> Unit = { if (route.value == JournalRoute.Feed) onBack() else route.value = JournalRoute.Feed }
    // Stories and Write return early, so neither the header, the BackHandler nor the feed is
    // composed under them. Those screens receive back themselves.
    when (val current = route.value) {
        JournalRoute.Stories -> {
            VehicleStoriesScreen(vehicleId, back)
            return
        }
        is JournalRoute.Write -> {
            StoryEditor(current.draft, DraftSlot.JOURNAL, stories, back)
            return
        }
        else -> Unit
    }
    BackHandler(onBack = back)
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        Column(
            Modifier.align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize()
                .padding(horizontal = InUCarSpacing.pageInset),
        ) {
            PapersHeader(R.string.papers_journal, R.string.papers_back, back)
            when (val current = route.value) {
                is JournalRoute.Article -> JournalArticlePage(current.article, news)
                else -> {
                    // A failed story load counts as no stories here. The failure is reported by
                    // its own row further down.
                    val storyList = storyLoad.getOrNull().orEmpty()
                    // The rows are rebuilt on every recomposition from the stories, the displayed
                    // news and the filter. The lazy items below index into this same list.
                    val rows = journalRows(storyList, newsState.value.displayItems, filter.value)
                    // All state holders are bundled once so that each row can be drawn by calling
                    // content(this, index).
                    val content = JournalItemContent(
                        rows, news, refreshing, scope, newsState, newsLoaded, stories, haptics, comments, route, liked,
                    )
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                        item {
                            // The vehicle is matched ignoring case. The photo is null while the
                            // garage is still the initial empty list, when it failed, or when no
                            // vehicle matches.
                            val photo = garage.getOrNull()?.firstOrNull { it.id.equals(vehicleId, ignoreCase = true) }?.info?.photoSha256
                            JournalStoriesEntry(storyList, photo, vehicleId, stories) { openStory(haptics, route) }
                        }
                        item {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                                JournalFilter.entries.forEach { option ->
                                    FilterChip(
                                        selected = filter.value == option,
                                        onClick = { filter.value = option },
                                        label = { Text(stringResource(option.label)) },
                                    )
                                }
                            }
                        }
                        // The story error row sits above the news rows and does not hide the news.
                        if (storyLoad.isFailure) {
                            item { InUCarState(InUCarStateKind.Error, stringResource(R.string.papers_story_draft_error)) }
                        }
                        // The offline row with retry appears only when news failed and nothing is
                        // left to show. With cached items, a failure leaves them on screen
                        // silently. Otherwise a loading row shows until the first attempt ends.
                        if (newsState.value.failed && newsState.value.displayItems.isEmpty()) {
                            item {
                                InUCarState(
                                    InUCarStateKind.Offline,
                                    stringResource(R.string.papers_journal_news_error),
                                    action = InUCarStateAction(stringResource(R.string.papers_retry)) { reload.intValue++ },
                                )
                            }
                        } else if (!newsLoaded.value) {
                            // This adds a single item of content type "loading" while newsLoaded
                            // is still false.
                            item(contentType = "loading", content = ComposableSingletonsVehicleJournalScreenKt.lambda2126627193)
                        }
                        // LazyColumn requires unique keys, so row ids must not repeat across
                        // stories and news, or composing the list throws.
                        items(rows.size, key = { rows[it].id }) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * Each filter chip gets its label here. Because the when is exhaustive, a new JournalFilter entry
 * does not compile until it is mapped.
 */
private val JournalFilter.label: Int
    get() = when (this) {
        JournalFilter.ALL -> R.string.papers_journal_all
        JournalFilter.STORIES -> R.string.papers_journal_stories
        JournalFilter.NEWS -> R.string.papers_journal_news
    }

/** A news card: cover, category and date, title, summary; unread ones are marked. */
@Composable
internal fun JournalNewsCard(article: JournalArticle, news: JournalNewsRepository, onOpen: () -> Unit) {
    // The cover state restarts for each article. A failing cover flow emits null instead of ending
    // the card's producer.
    val cover = produceState<NewsCoverState>(NewsCoverState.Loading, article) {
        news.cover(article).catch { emit(null) }.collect(NewsCoverCollector(this))
    }.value
    val yesterday = stringResource(R.string.papers_journal_yesterday)
    PaperCard {
        Column(
            Modifier.fillMaxWidth().clickable(onClick = onOpen),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            // An image appears only when the cover is Ready and its bytes decode. Otherwise the
            // card has no image and no placeholder.
            if (cover is NewsCoverState.Ready) {
                val bitmap = remember(cover) { decodePaperImage(cover.bytes) }
                if (bitmap != null) {
                    Image(
                        remember(bitmap) { bitmap.asImageBitmap() },
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.8f),
                    )
                }
            }
            // The stamp is computed against the current time in the system zone on each
            // recomposition. The localized word for yesterday is resolved here and passed in.
            val stamp = journalNewsDateStamp(article.published, Instant.now(), ZoneId.systemDefault(), yesterday)
            // Blank parts are dropped so no separator is left hanging. For example, an empty
            // category with a stamp shows only the stamp.
            Text(
                listOf(article.category, stamp).filter(String::isNotBlank).joinToString(" · "),
                style = InUCarType.support,
                color = if (news.unread(article)) InUCarPalette.gold else InUCarPalette.secondaryText,
            )
            Text(article.title, style = InUCarType.heading)
            Text(article.summary, style = InUCarType.body)
        }
    }
}

/** Marks the article read and opens it in the reader. */
internal fun openNewsArticle(news: JournalNewsRepository, item: JournalItem.News, route: MutableState<JournalRoute>) {
    // The article is marked read before the route changes, so its card shows as read when the
    // reader returns to the feed.
    news.markRead(item.article)
    route.value = JournalRoute.Article(item.article)
}

/** Fetches the next page once; a failure is kept in the state and stops further paging. */
internal fun loadMoreNews(
    news: JournalNewsRepository,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    newsState: MutableState<JournalNews>,
    newsLoaded: MutableState<Boolean>,
) {
    // The refreshing flag is set before the coroutine starts. A second call in the same frame, or
    // while the first load or a previous page is running, therefore returns at once instead of
    // fetching in parallel.
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        try {
            // The repository receives the current state and returns the next one, which replaces
            // it whole.
            newsState.value = news.more(newsState.value)
        } finally {
            // The flags are reset in finally even when paging throws. newsLoaded is set so that
            // the loading row never comes back after paging.
            refreshing.value = false
            newsLoaded.value = true
        }
    }
}

/**
 * The haptic fires first, then the route switch replaces the journal with the stories screen.
 */
internal fun openStory(haptics: HapticFeedback, route: MutableState<JournalRoute>) {
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    route.value = JournalRoute.Stories
}

/** Like and comments, kept on this device only. */
@Composable
internal fun JournalItemActions(
    item: JournalItem,
    liked: SnapshotStateMap<String, Boolean>,
    comments: SnapshotStateMap<String, Boolean>,
    haptics: HapticFeedback,
) {
    // An id missing from the map counts as not liked.
    val isLiked = liked[item.id] == true
    InUCarButton(
        stringResource(if (isLiked) R.string.papers_journal_liked else R.string.papers_journal_like),
        {
            // The haptic follows the new state: ToggleOn when a like is added, ToggleOff when it
            // is removed.
            haptics.performHapticFeedback(if (isLiked) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn)
            liked[item.id] = !isLiked
        },
        style = InUCarButtonStyle.Text,
    )
    InUCarButton(
        stringResource(R.string.papers_journal_comments),
        { comments[item.id] = comments[item.id] != true },
        style = InUCarButtonStyle.Text,
    )
}

/** The article reader: body, why it matters, the poll and the original source. */
@Composable
private fun JournalArticlePage(article: JournalArticle, news: JournalNewsRepository) {
    val context = LocalContext.current
    // The selection is remembered per article and starts from the repository's stored choice. It
    // is null when there is no poll or nothing has been chosen.
    val vote = remember(article) { mutableStateOf(article.poll?.let(news::selected)) }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        Text(article.category, style = InUCarType.support, color = InUCarPalette.secondaryText)
        Text(article.title, style = InUCarType.title)
        Text(stringResource(R.string.papers_journal_reading_minutes, article.readingMinutes), style = InUCarType.support)
        Text(article.body, style = InUCarType.body)
        // The why section, the poll, the verification line and the source button are each left out
        // when their field is null.
        article.why?.let {
            Text(stringResource(R.string.papers_journal_why), style = InUCarType.heading)
            Text(it, style = InUCarType.body)
        }
        article.poll?.let { poll ->
            Text(poll.question, style = InUCarType.heading)
            poll.options.forEach { (id, label) ->
                InUCarButton(
                    label,
                    { vote.value = news.vote(poll, id) },
                    style = if (vote.value == id) InUCarButtonStyle.Primary else InUCarButtonStyle.Secondary,
                )
            }
            Text(poll.disclosure, style = InUCarType.support, color = InUCarPalette.secondaryText)
        }
        article.verification?.let { Text(it, style = InUCarType.support, color = InUCarPalette.secondaryText) }
        article.source?.let { source ->
            InUCarButton(
                stringResource(R.string.papers_journal_source, source.name),
                {
                    try {
                        // The URL is turned into a string and parsed again, so that the platform
                        // can pick an app for ACTION_VIEW.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url.toString())))
                    } catch (_: ActivityNotFoundException) {
                        // No app opens links: the button does nothing.
                    }
                },
                style = InUCarButtonStyle.Text,
            )
        }
    }
}
