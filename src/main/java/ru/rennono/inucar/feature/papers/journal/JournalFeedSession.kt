/*
 * Loads, refreshes and pages a journal news feed, keeping raw page bodies in an optional cache so
 * the feed can be rebuilt without a request. cached() rebuilds a feed from the snapshot,
 * refreshIfStale() and refresh() fetch the first page, and more() follows the current cursor. All
 * network paths share read(), which handles 304 replies, empty first pages and failures by falling
 * back to editorial items or to the prior state. A non-null editorial supplier switches on network
 * mode, where only the first body is kept and only first pages are written to the cache.
 */
package ru.rennono.inucar.feature.papers.journal

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JournalFeedSession private constructor(
    private val cache: JournalNewsCache?,
    private val editorial: (() -> List<JournalArticle>)?,
    private val now: () -> Long,
    private val readPage: suspend (String?, String?) -> JournalHttpResponse,
) {
    /**
     * Only the transport constructor sets editorial, so the text-reader constructor always yields
     * false here.
     */
    private val usesNetwork = editorial != null

    /**
     * The etag argument is dropped and every reply is a Payload without an etag, so a 304 branch
     * is never reached through this constructor.
     */
    constructor(cache: JournalNewsCache?, readPage: suspend (String?) -> String) :
        this(cache, null, System::currentTimeMillis, { cursor, _ ->
            JournalHttpResponse.Payload(readPage(cursor).encodeToByteArray(), null)
        })

    constructor(
        cache: JournalNewsCache?,
        transport: JournalHttpTransport,
        editorial: () -> List<JournalArticle>,
        now: () -> Long = System::currentTimeMillis,
    ) : this(cache, editorial, now, transport::feed)

    suspend fun cached(): JournalNews = withContext(Dispatchers.IO) {
        val page = readJournalCache {
            val snapshot = cache?.read() ?: return@readJournalCache JournalNews()
            // In network mode only page one is replayed, so the cursor comes from that page and
            // later pages are fetched again through more().
            val bodies = if (usesNetwork) snapshot.bodies.take(1) else snapshot.bodies
            var news = JournalNews()
            bodies.forEachIndexed { index, body ->
                // Every page after the first must follow a page that had a cursor
                require(index == 0 || news.cursor != null)
                news = appendJournalPage(news, readJournalNews(body))
            }
            news.copy(bodies = bodies, etag = snapshot.etag.journalEtag(), savedAtMillis = snapshot.savedAtMillis)
        } ?: JournalNews()
        // Editorial items are attached only when the cached feed has items.
        if (page.items.isEmpty()) page else page.copy(editorial = editorialItems())
    }
    suspend fun refreshIfStale(current: JournalNews): JournalNews {
        val age = current.savedAtMillis?.let { now() - it }
        // Network feeds saved within the last ten minutes are still fresh
        if (usesNetwork && age != null && age in 0 until 600_001) return current
        return refresh(current)
    }
    /**
     * Refresh starts from a base with no cursor and no items, carrying over only the current
     * editorial list.
     */
    suspend fun refresh(current: JournalNews) = read(current, JournalNews(editorial = current.editorial), JournalNewsFailureKind.Refresh)
    /**
     * Without a cursor there is no next page, so current comes back as is.
     */
    suspend fun more(current: JournalNews) = current.cursor?.let { read(current, current, JournalNewsFailureKind.More) } ?: current

    private suspend fun read(fallback: JournalNews, base: JournalNews, failure: JournalNewsFailureKind) = withContext(Dispatchers.IO) {
        val firstPage = failure == JournalNewsFailureKind.Refresh
        // Only a refresh over cached bodies may be answered with 304
        val etag = fallback.etag?.takeIf { firstPage && fallback.bodies.isNotEmpty() }
        val news = try {
            when (val response = readPage(base.cursor, etag)) {
                JournalHttpResponse.NotModified -> {
                    // This IOException is caught below and reported as a failure like any other
                    // error.
                    if (etag == null || fallback.items.isEmpty()) throw IOException("News cache missing for 304")
                    fallback.copy(failure = null, offline = false, savedAtMillis = now())
                }
                is JournalHttpResponse.Payload -> {
                    val payload = response.bytes.decodeToString()
                    val page = readJournalNews(payload)
                    // An empty first page returns before the cache write, so the stored snapshot
                    // stays untouched.
                    if (firstPage && page.items.isEmpty()) return@withContext editorialFallback(false) ?: JournalNews()
                    appendJournalPage(base, page).copy(
                        bodies = if (!firstPage && usesNetwork) base.bodies else base.bodies + payload,
                        etag = if (firstPage) response.etag else base.etag,
                        savedAtMillis = if (firstPage) now() else base.savedAtMillis,
                        editorial = if (firstPage) editorialItems() else base.editorial,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic catch cannot turn cancellation into a failure state.
            throw e
        } catch (e: Exception) {
            // Any other error, such as a parse failure, keeps offline false.
            val offline = e is UnknownHostException || e is ConnectException || e is NoRouteToHostException
            val refreshFallback = if (firstPage && fallback.items.isEmpty()) editorialFallback(offline) else null
            // The fallback keeps its items and cursor, and only gains the failure kind and offline
            // flag.
            return@withContext refreshFallback ?: fallback.copy(failure = failure, offline = offline)
        }
        if (news.items.isNotEmpty() && (firstPage || !usesNetwork)) {
            saveJournalCache { cache?.write(JournalFeedSnapshot(news.bodies, news.etag, news.savedAtMillis)) }
        }
        news
    }

    private fun editorialItems() = readJournalCache(editorial ?: { emptyList() }).orEmpty()
    /**
     * Yields null when there are no editorial items, letting callers fall back to an empty feed or
     * the prior state.
     */
    private fun editorialFallback(offline: Boolean) = editorialItems().takeIf { it.isNotEmpty() }?.let { JournalNews(savedAtMillis = now(), editorial = it, isEditorialSnapshot = true, offline = offline) }
}
