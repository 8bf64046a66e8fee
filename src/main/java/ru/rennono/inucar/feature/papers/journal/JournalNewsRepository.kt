/*
 * Supplies journal news, poll votes and read state to callers, drawing the feed from a live
 * transport, from the bundled editorial asset or from fixture pages. The constructor decides the
 * source once: when the transport factory yields a transport, a JournalFeedSession reads through
 * it and falls back to the bundled asset; otherwise the session reads fixtures or the asset
 * through a local loader. Cached and refreshed results pass through labelEditorial, while paged
 * results do not. Votes and read flags share one private SharedPreferences file.
 */
package ru.rennono.inucar.feature.papers.journal

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class JournalNewsRepository(
    context: Context,
    private val fixture: String? = null,
    private val coverAssets: Map<String, String> = emptyMap(),
    private val fixturePages: Map<String, String> = emptyMap(),
    cacheKey: String? = null,
    private val unavailable: Boolean = false,
    private val failContinuationOnce: Boolean = false,
    internalLive: Boolean = false
) {
    private val assets = context.assets
    private val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
    /**
     * A live channel is asked for only when internalLive is set and neither a fixture nor the
     * unavailable flag applies; the result also decides covers, isLive and which feed branch is
     * built.
     */
    private val transport = JournalHttpTransport.forInternalChannel(
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        internalLive && fixture == null && !unavailable
    )
    /**
     * Makes failContinuationOnce throw on the first continuation request only, so later
     * continuations read fixturePages normally.
     */
    private var continuationFailed = false
    private val covers = transport?.let { JournalCoverStore(File(context.cacheDir, "journal-news-covers"), it) }
    /**
     * True only when data comes from the bundled asset, because there is no transport, no fixture
     * and the unavailable flag is not set.
     */
    private val editorialOnly = transport == null && fixture == null && !unavailable
    private val feed = transport?.let { live ->
        JournalFeedSession(
            JournalNewsCache(File(context.noBackupFilesDir, "journal-news/live.json")),
            live,
            { readEditorialJournalNews(firstPage()).items }
        )
    } ?: JournalFeedSession(
        cacheKey?.let { JournalNewsCache(File(context.noBackupFilesDir, "journal-news/$it.json")) },
        { continuation ->
            if (unavailable) throw IOException("Fixture unavailable")
            if (continuation != null && failContinuationOnce && !continuationFailed) {
                continuationFailed = true
                throw IOException("Fixture continuation unavailable")
            }
            // A null continuation reads the first page, and a continuation key absent from
            // fixturePages makes getValue throw NoSuchElementException.
            continuation?.let { fixturePages.getValue(it) } ?: firstPage()
        }
    )

    /** True when the feed is loaded over the internal live channel. */
    val isLive: Boolean get() = transport != null

    suspend fun cached(): JournalNews = feed.cached().labelEditorial()

    suspend fun refresh(current: JournalNews = JournalNews()): JournalNews {
        return feed.refresh(current).labelEditorial()
    }

    suspend fun refreshIfStale(current: JournalNews): JournalNews {
        return feed.refreshIfStale(current).labelEditorial()
    }

    /**
     * Appended pages skip labelEditorial and keep whatever flag the session returns.
     */
    suspend fun more(current: JournalNews): JournalNews = feed.more(current)

    /**
     * An empty result keeps its flag unchanged, so an empty editorial feed is not marked as a
     * snapshot.
     */
    private fun JournalNews.labelEditorial(): JournalNews =
        if (editorialOnly && items.isNotEmpty()) copy(isEditorialSnapshot = true) else this

    suspend fun snapshot(): JournalPage = withContext(Dispatchers.IO) {
        readJournalNews(firstPage())
    }

    private fun firstPage(): String {
        if (unavailable) throw IOException("Fixture unavailable")
        // A fixture is returned unparsed, but asset text is parsed once here, so a malformed asset
        // throws before any caller receives it.
        return fixture ?: assets.open(AssetPath).bufferedReader().use { it.readText() }.also {
            // The bundled editorial feed is validated before it is handed out.
            if (fixture == null) readEditorialJournalNews(it)
        }
    }

    /** A null flow value means no image should be shown. */
    fun cover(article: JournalArticle): Flow<ByteArray?> = flow {
        val asset = coverAssets[article.id]
        // A mapped cover asset takes precedence over network covers; with no store or no image,
        // one null is emitted.
        if (asset != null) emit(assets.open(asset).use { it.readBytes() })
        else if (covers != null && article.image != null) emitAll(covers.image(article.image))
        else emit(null)
    }.flowOn(Dispatchers.IO)

    /**
     * Holding the lock keeps the read of the stored choice and the write of the new one together;
     * the value is stored only when it is non-null and differs from the current choice.
     */
    fun vote(poll: JournalPoll, option: String): String? = synchronized(pollVoteLock) {
        val current = selected(poll)
        journalPollVote(poll, current, option)
            .also { if (it != null && it != current) preferences.edit().putString(poll.id, it).apply() }
    }

    fun selected(poll: JournalPoll): String? = preferences.getString(poll.id, null)

    /**
     * The default is false, so an article counts as unread until markRead stores its key under the
     * "seen:" prefix.
     */
    fun unread(article: JournalArticle): Boolean = !preferences.getBoolean(ReadPrefix + article.id, false)

    fun markRead(article: JournalArticle) {
        preferences.edit().putBoolean(ReadPrefix + article.id, true).apply()
    }

    private companion object {
        const val Preferences = "papers-local-news-votes"
        const val ReadPrefix = "seen:"
        const val AssetPath = "papers/news-editorial-v1.json"
    }
}
