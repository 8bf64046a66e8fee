package ru.rennono.inucar.feature.handbook

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.writeAtomically

/**
 * The authenticated current-reference store.
 *
 * [current] always returns a complete, verified document: the app bundle until a refresh proves a
 * published successor, then the last verified download. A corrupt, truncated, or unchanged
 * download changes nothing. [refresh] is rate-limited to once an hour and makes at most one
 * conditional request per catalogue.
 */
class HandbookReferenceStore(
    private val directory: File,
    private val bundledAsset: (String) -> String?,
    private val client: HandbookReferenceClient,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val persist: (File, ByteArray) -> Unit = File::writeAtomically,
) {
    private val slots = LinkedHashMap<String, Slot>()
    private val lock = Any()

    /** Incremented after a verified replacement lands, so screens rebuild their indexes. */
    private val changes = MutableStateFlow(0)
    val revision: StateFlow<Int> = changes.asStateFlow()

    /**
     * The lowest version any bundled reference is taken to have, read from the bundled
     * versions asset, with a built-in fallback when that asset is missing or unreadable.
     */
    private val bundleFloor: Long by lazy {
        (
            try {
                bundledAsset(BUNDLE_VERSIONS)?.let { text ->
                    HandbookData.json.decodeFromString<BundledReferenceVersion>(text).version
                }
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
            ) ?: 202612030000
    }

    private var lastAttempt: Long? = null
    private val refreshLock = Mutex()

    /**
     * The reference currently in force; null only when the bundled asset itself is unreadable.
     */
    fun current(name: String): String? {
        val slot = slot(name)
        return slot.installed?.text ?: slot.bundle?.text
    }

    // The asset read and the archive restore run under the lock, which is why refresh reaches this
    // on Dispatchers.IO.
    private fun slot(name: String): Slot = synchronized(lock) {
        // An unknown name throws IllegalArgumentException to the caller of current.
        require(name in names)
        slots[name] ?: run {
            val bundle = try {
                bundledAsset(name)?.let {
                    // The bundle version is at least the floor, so a download must exceed the
                    // floor even when the bundled document declares a lower version.
                    val version = maxOf(bundleFloor, referenceVersion(it) ?: 0L)
                    Bundle(it, sha256(it.encodeToByteArray()), version, count(name, it))
                }
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
            // The slot is cached even without a bundle, so an unreadable asset is not retried in
            // this process.
            Slot(bundle, bundle?.let { restore(name, it) }).also { slots[name] = it }
        }
    }

    /**
     * Checks the network for each catalogue at most once an hour. Every failure, and every response
     * that is not a verified complete newer document, leaves the current reference untouched.
     */
    suspend fun refresh() {
        // A concurrent call returns at once instead of queueing a second pass.
        if (!refreshLock.tryLock()) return
        try {
        val clock = now()
        val last = lastAttempt
        // If the clock moved backwards, the hour limit is skipped rather than blocking refreshes
        // until the clock catches up.
        if (last != null && clock >= last && clock - last < HOUR_MILLIS) return
        // This is recorded before any request, so a failed attempt still counts toward the hour.
        lastAttempt = clock
        for (name in names) {
            val slot = withContext(Dispatchers.IO) { slot(name) }
            // Without a bundle there is no version or count to verify against, so nothing is
            // fetched.
            val bundle = slot.bundle ?: continue
            val response = try {
                client.fetch(name, slot.installed?.etag)
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
            if (response !is ReferenceResponse.Updated) continue
            withContext(Dispatchers.IO) {
                try {
                    val installed = accept(name, response, bundle, slot.installed?.version ?: 0)
                    // Coroutine cancellation must be a hard stop: the slot is neither updated
                    // nor published.
                    coroutineContext.ensureActive()
                    // Installed is a data class, so an identical text, etag and version compare
                    // equal and nothing is rewritten or published.
                    if (installed != slot.installed) install(name, bundle, response, installed)
                } catch (e: IOException) {
                    // The current reference stays in force.
                } catch (e: IllegalArgumentException) {
                    // The current reference stays in force.
                }
            }
        }
        } finally {
            refreshLock.unlock()
        }
    }

    private fun restore(name: String, bundle: Bundle): Installed? = try {
        // The archive holds the body in Base64 plus its envelope, so it may exceed the body limit.
        val stored = file(name).inputStream().use { it.readBounded(44_740_268) }
        val archive = HandbookData.json.decodeFromString<ReferenceArchive>(stored.decodeToString())
        // An archive made against a different bundle is dropped, so an app update with a new
        // bundle falls back to that bundle until the next refresh.
        require(archive.bundledHash == bundle.hash)
        val response = ReferenceResponse.Updated(
            Base64.getDecoder().decode(archive.body),
            archive.hash,
            archive.etag,
        )
        // Passing 0 lets any version above the bundle pass again, and the next line requires the
        // recomputed version to match the stored one.
        val installed = accept(name, response, bundle, 0)
        require(installed.version == archive.version)
        installed
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Verifies one downloaded body, or throws. The body is never trusted on its own authority. */
    private fun accept(
        name: String,
        response: ReferenceResponse.Updated,
        bundle: Bundle,
        installedVersion: Long,
    ): Installed {
        require(response.body.size <= 33_554_432)
        // The digest the app verifies is always the one it computed itself. The etag and the
        // manifest hash are producer-supplied and only ever compared against it.
        require(sha256(response.body) == response.hash && etagDigest(response.etag) == response.hash)
        // A body that is not valid UTF-8 is rejected rather than decoded with replacements.
        val text = response.body.decodeToString(throwOnInvalidSequence = true)
        val version = requireNotNull(referenceVersion(text))
        // An equal version is accepted so that re-serving the installed document is not an error;
        // the equality check at install time keeps it from bumping the revision.
        require(version > bundle.version && version >= installedVersion)
        val documentCount = count(name, text)
        // A download with fewer than half the bundled items is treated as truncated.
        require(documentCount > 0 && documentCount.toLong() * 2 >= bundle.count)
        return Installed(text, response.etag, version)
    }

    /**
     * Commits a verified download: the archive first — without it the reference simply returns
     * to the bundle on the next launch — and the published slot second. An archive that cannot
     * be written changes nothing in memory either.
     */
    private fun install(name: String, bundle: Bundle, response: ReferenceResponse.Updated, installed: Installed) {
        val archive = ReferenceArchive(
            bundle.hash,
            Base64.getEncoder().encodeToString(response.body),
            response.hash,
            response.etag,
            installed.version,
        )
        // If this throws, the slot and revision stay as they were.
        persist(file(name), HandbookData.json.encodeToString(archive).encodeToByteArray())
        synchronized(lock) {
            slots[name] = Slot(bundle, installed)
            // This is bumped under the same lock as the slot, so a reader of the new revision sees
            // the new slot.
            changes.value = changes.value + 1
        }
    }

    // For example, "wmi-v1" maps to "wmi-v1.json".
    private fun file(name: String) = File(directory, "$name.json")

    private fun count(name: String, text: String): Int = when (name) {
        GUIDE -> HandbookData.guide(text).chapters.size
        ARTICLES -> HandbookData.articles(text).articles.size
        WMI -> HandbookData.wmi(text).manufacturers.size
        else -> HandbookData.paint("$name.json", text).size
    }

    /** The version the document declares in its meta block, if it lies in the accepted range. */
    private fun referenceVersion(text: String): Long? =
        HandbookData.json.decodeFromString<ReferenceVersion>(text).meta?.version
            ?.takeIf { it in 1..<MAX_VERSION }

    private data class Bundle(val text: String, val hash: String, val version: Long, val count: Int)

    private data class Installed(val text: String, val etag: String, val version: Long)

    private data class Slot(val bundle: Bundle?, val installed: Installed?)

    companion object {

        // Versions must stay below 2^53.
        private const val MAX_VERSION = 9_007_199_254_740_992L

        private const val BUNDLE_VERSIONS = "offline-reference-versions-v1"

        const val GUIDE = "pamyatka-v1"
        const val ARTICLES = "articles-v1"
        const val WMI = "wmi-v1"
        private const val HOUR_MILLIS = 60 * 60 * 1_000L

        /**
         * For example, "asia" becomes "paint-codes-v2-asia".
         */
        val paintNames = listOf("asia", "china", "europe", "europe-extra", "japan-extra", "korea-extra", "korea-luxury", "north-america", "other", "premium-extra", "vag", "west-europe").map { "paint-codes-v2-$it" }

        val names = listOf(GUIDE, ARTICLES, WMI) + paintNames

        @Volatile
        private var shared: HandbookReferenceStore? = null

        /**
         * A quoted SHA-256 ETag, optionally weak or with an encoding suffix; a raw digest or an
         * unquoted value never matches.
         */
        private val taggedHash = Regex("(?:W/)?\"([0-9a-fA-F]{64})(?:-gzip|-br|-zstd)?\"")

        private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Starts a fire-and-forget refresh of [store] on the application scope. */
        fun requestRefresh(store: HandbookReferenceStore) {
            // The SupervisorJob keeps one failed refresh from cancelling the scope for later ones.
            appScope.launch { store.refresh() }
        }

        /** The ETag's digest, in the manifest's lowercase form, or null when the tag carries none. */
        private fun etagDigest(etag: String): String? =
            taggedHash.matchEntire(etag.trim())?.groupValues?.get(1)?.lowercase()

        fun shared(context: Context): HandbookReferenceStore = shared ?: synchronized(this) {
            shared ?: run {
                val appContext = context.applicationContext
                HandbookReferenceStore(
                    File(appContext.filesDir, "handbook-references"),
                    { name ->
                        try {
                            appContext.assets.handbookText("$name.json")
                        } catch (e: IOException) {
                            null
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    },
                    PublicHandbookReferenceClient(),
                ).also { shared = it }
            }
        }
    }
}
