/*
 * Turns a JSON news payload into a page of journal articles, then merges, filters and orders that
 * news with stories for the journal screen. readJournalNews skips any item that lacks a required
 * field, and it runs links, polls, topics and engagement through private helpers that drop invalid
 * values. The resulting lists feed journalNews, newsInTopic and journalRows. The formatters that
 * date-stamp each row use the Russian locale.
 */
package ru.rennono.inucar.feature.papers.journal

import android.content.pm.ApplicationInfo
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import ru.rennono.inucar.feature.papers.documents.objectAt
import ru.rennono.inucar.feature.papers.documents.textAt
import ru.rennono.inucar.feature.papers.stories.Story
import ru.rennono.inucar.feature.papers.stories.parseInstant

private val telegramHosts = setOf("t.me", "telegram.me")
/**
 * Matches /name/N, /s/name/N or /c/N/N, with an optional trailing slash, where the numbers cannot
 * start with zero; "/news/42" matches but "/news/042" does not.
 */
private val telegramPostPath = Regex("/(?:(?:s/)?[A-Za-z0-9_]+|c/[1-9][0-9]*)/[1-9][0-9]*/?")

fun journalPollVote(
    poll: JournalPoll,
    previous: String?,
    option: String,
): String? {
    // A vote already recorded is kept, and a new option is ignored; an option that is not one of
    // the poll's ids gives null.
    if (previous != null) return previous
    return option.takeIf { candidate -> poll.options.any { it.first == candidate } }
}

private val newsTime = DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru-RU"))
private val newsShortDate = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru-RU"))

fun readJournalNews(body: String): JournalPage {
    val root = Json.parseToJsonElement(body).jsonObject
    // A missing version or "1" passes, and any other value throws IllegalArgumentException.
    require(root.textAt("version") == null || root.textAt("version") == "1")
    // The parse fails if "items" is not an array, but entries in it that are not objects are
    // dropped quietly.
    val source = (root["items"] as? JsonArray ?: error("Missing articles")).mapNotNull { it as? JsonObject }
    val articles = source.mapNotNull { item ->
        val id = nonempty(item, "id") ?: return@mapNotNull null
        val published = parseInstant(item.textAt("publishedAt")) ?: return@mapNotNull null
        val title = nonempty(item, "title") ?: return@mapNotNull null
        val summary = nonempty(item, "summary") ?: return@mapNotNull null
        val body = nonempty(item, "body") ?: return@mapNotNull null
        // readingMinutes defaults to 1 and is clamped to 1..15, so "40" becomes 15; an image is
        // kept only on the journal host under the news media path.
        JournalArticle(
            id = id,
            published = published,
            category = item.textAt("category") ?: "",
            title = title,
            summary = summary,
            body = body,
            readingMinutes = (item.textAt("readingMinutes")?.toIntOrNull() ?: 1).coerceIn(1, 15),
            image = documentLink(item.objectAt("image").textAt("url"))
                ?.takeIf { it.host == "journal.example" && it.encodedPath.startsWith("/api/ios/v1/news/media/") },
            sourceName = nonempty(item, "sourceName"),
            sourceUrl = documentLink(item.textAt("sourceUrl")),
            channelUrl = telegramPostLink(item.textAt("channelUrl")),
            pinned = item.textAt("pinned") == "true",
            verification = item.textAt("verification"),
            why = nonempty(item, "whyItMatters"),
            poll = poll(item.objectAt("poll")),
            topics = (item["topics"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .toSet()
                .let { raw -> NewsTopic.entries.filter { it.key in raw }.toSet() },
            engagement = engagement(item.objectAt("engagement")),
        )
    }
    // When ids repeat, the first article is kept, and the cursor is cut to 512 characters.
    return JournalPage(
        items = articles.distinctBy { it.id },
        cursor = nonempty(root, "nextCursor")?.take(512),
        updatedAt = nonempty(root, "updatedAt"),
    )
}

private fun engagement(fields: JsonObject?): NewsEngagement? {
    fields ?: return null
    fun count(key: String): Long? {
        // A count that is missing, not a number or negative becomes null.
        val value = fields.textAt(key)?.toLongOrNull() ?: return null
        return value.takeIf { it >= 0 }
    }
    // A missing sourceLabel or observedAt makes the whole engagement block null.
    val item = NewsEngagement(
        views = count("views"),
        reactions = count("reactions"),
        comments = count("comments"),
        source = nonempty(fields, "sourceLabel") ?: return null,
        observedAt = nonempty(fields, "observedAt") ?: return null,
    )
    // Engagement is returned only if at least one of its three counts is present.
    return item.takeIf { it.views != null || it.reactions != null || it.comments != null }
}

private fun poll(fields: JsonObject?): JournalPoll? {
    fields ?: return null
    val id = nonempty(fields, "id") ?: return null
    val question = nonempty(fields, "question") ?: return null
    val options = (fields["options"] as? JsonArray).orEmpty().mapNotNull { raw ->
        val option = raw as? JsonObject ?: return@mapNotNull null
        val optionId = nonempty(option, "id") ?: return@mapNotNull null
        val title = nonempty(option, "title") ?: return@mapNotNull null
        optionId to title
    }.distinctBy { it.first }
    // Options are deduplicated by id, keeping the first; with fewer than two options left, there
    // is no poll.
    if (options.size <= 1) return null
    return JournalPoll(id, question, options, fields.textAt("disclosure") ?: "")
}

/**
 * Blank strings count as missing values.
 */
private fun nonempty(fields: JsonObject, key: String): String? = fields.textAt(key)?.takeIf { it.isNotBlank() }

// Only plain HTTPS links on the default port and without credentials are accepted.
private fun documentLink(raw: String?): HttpUrl? = raw
    ?.toHttpUrlOrNull()
    ?.takeIf {
        it.isHttps && it.port == HttpUrl.defaultPort("https") && it.username.isEmpty() && it.password.isEmpty()
    }

private fun telegramPostLink(raw: String?): HttpUrl? {
    val link = documentLink(raw) ?: return null
    // Invite links whose first path segment is "joinchat" in any letter case are turned away.
    return link.takeIf { it.host in telegramHosts && telegramPostPath.matches(it.encodedPath) && !link.pathSegments.first().equals("joinchat", ignoreCase = true) }
}

fun journalNewsDateStamp(published: Instant, now: Instant, zone: ZoneId, yesterdayLabel: String): String {
    val date = published.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    // With published at 23:50 on the previous day and now at 00:10, this returns the yesterday
    // label; a time earlier the same day prints as HH:mm, and an older one as the day and the
    // month name.
    return when (date) {
        today -> newsTime.format(published.atZone(zone))
        today.minusDays(1) -> yesterdayLabel
        else -> newsShortDate.format(date)
    }
}

/**
 * Live articles come first, so on an id clash the live copy wins.
 */
fun journalNews(live: List<JournalArticle>, editorial: List<JournalArticle>): List<JournalArticle> =
    (live + editorial).distinctBy(JournalArticle::id)

fun newsInTopic(items: List<JournalArticle>, topic: NewsTopic?): List<JournalArticle> =
    if (topic == null) items else items.filter { topic in it.topics }

fun journalRows(
    stories: List<Story>,
    news: List<JournalArticle>,
    filter: JournalFilter,
): List<JournalItem> {
    // At most six stories are shown; in ALL mode, news is capped at four when there are stories
    // and at six when there are none.
    val editorialRows = stories.take(6).map(JournalItem::Tale)
    val newsRows = when (filter) {
        JournalFilter.ALL -> news.take(if (editorialRows.isNotEmpty()) 4 else 6)
        JournalFilter.NEWS -> news
        JournalFilter.STORIES -> emptyList()
    }.map(JournalItem::News)
    // Rows are sorted newest first, and rows with the same date are ordered by ascending id.
    return (editorialRows + newsRows)
        .filter {
            filter == JournalFilter.ALL ||
                (filter == JournalFilter.STORIES && it is JournalItem.Tale) ||
                (filter == JournalFilter.NEWS && it is JournalItem.News)
        }
        .sortedWith(compareByDescending(JournalItem::date).thenBy(JournalItem::id))
}

/**
 * Takes a plain flag, so it can be called without a Compose context.
 */
fun journalLabEnabled(debuggable: Boolean): Boolean = debuggable

/** The lab feed is a debug build's: the app must be debuggable. */
@Composable
fun journalLabAvailable(): Boolean =
    journalLabEnabled(LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
