/*
 * Keeps two reference catalogs, schedules and supplies, each built from a bundled asset or an
 * on-disk cache, and publishes a combined index through a state flow. start runs on an IO scope.
 * It initializes under the loading mutex and skips the network when the last attempt was under an
 * hour ago, unless forced. It then refreshes schedules before supplies. The refreshing mutex lets
 * one start run at a time, and the loading mutex guards current and every publish. Fetched bodies
 * go to a temporary file and are checked against the ETag and digest headers before a save
 * callback writes them to an AtomicFile cache.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import android.content.res.AssetManager
import android.os.SystemClock
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

object ServiceReferenceStore {
    private const val suppliesEndpoint = "rashodniki"
    private const val intervalEndpoint = "reglamenty"
    /**
     * Measured in milliseconds: 60 * 60 * 1000 = 3,600,000, or one hour of elapsedRealtime.
     */
    private const val interval = 60 * 60 * 1000L
    private val loading = Mutex()
    private val refreshing = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val changes = MutableStateFlow<ReferenceState>(ReferenceState.Loading)
    /**
     * Null until initialize succeeds; it is read and written only while holding loading.
     */
    private var current: Catalogs? = null
    private var lastAttempt: Long? = null
    val state: StateFlow<ReferenceState> = changes

    fun start(context: Context, forceRefresh: Boolean) {
        scope.launch {
            // tryLock does not wait, so a start call made while another run is active returns at
            // once, even when forceRefresh is set.
            if (!refreshing.tryLock()) return@launch
            try {
                initialize(context)
                val now = SystemClock.elapsedRealtime()
                val last = lastAttempt
                // For example, last = 1,000 and now = 2,000,000 give 1,999,000 < 3,600,000, so the
                // run stops here. lastAttempt is set before any network call, so failed attempts
                // also start the hour.
                if (!forceRefresh && last != null && now - last < interval) return@launch
                lastAttempt = now
                // initialize has just set current or thrown, so checkNotNull holds.
                var catalogs = loading.withLock { checkNotNull(current) }
                // The callback reassigns catalogs, so the supplies publish below builds on the new
                // schedules instead of the older snapshot.
                refresh(context, intervalEndpoint, catalogs.schedules, ServiceReferenceIndex::readSchedules) { selected ->
                    val updated = catalogs.copy(schedules = selected)
                    publish(updated)
                    catalogs = updated
                }
                refresh(context, suppliesEndpoint, catalogs.supplies, ServiceReferenceIndex::readSupplies) { selected ->
                    publish(catalogs.copy(supplies = selected))
                }
            } catch (cause: CancellationException) {
                // Rethrowing keeps coroutine cancellation from being treated as a load failure.
                throw cause
            } catch (failure: Exception) {
                // Once Ready has been published, later errors keep that data instead of replacing
                // it with Failed.
                if (changes.value !is ReferenceState.Ready) changes.value = ReferenceState.Failed
            } finally {
                // Reached only after a successful tryLock, so this coroutine owns the lock.
                refreshing.unlock()
            }
        }
    }

    /**
     * The cast holds once initialize returns, because Failed is written only while no Ready state
     * exists.
     */
    suspend fun installed(context: Context): ReferenceState.Ready = withContext(Dispatchers.IO) {
        initialize(context)
        changes.value as ReferenceState.Ready
    }

    private suspend fun initialize(context: Context) {
        loading.withLock {
            // This return leaves initialize from inside the inline withLock, which still releases
            // the mutex.
            if (current != null) return
            setCatalogs(
                Catalogs(
                    schedules = load(context, intervalEndpoint, "reference/to-reglamenty-v1.json", ServiceReferenceIndex::readSchedules),
                    supplies = load(context, suppliesEndpoint, "reference/rashodniki-v1.json", ServiceReferenceIndex::readSupplies),
                ),
            )
        }
    }

    private suspend fun publish(catalogs: Catalogs) {
        loading.withLock {
            setCatalogs(catalogs)
        }
    }

    private fun setCatalogs(catalogs: Catalogs) {
        val schedules = catalogs.schedules.selected
        val supplies = catalogs.supplies.selected
        // A schedules version of 3 with digest ab12 gives the edition "3:ab12", and a null version
        // gives "0:ab12".
        val ready = ReferenceState.Ready(
            index = ServiceReferenceIndex.fromRows(
                schedules = schedules.document.models,
                supplies = supplies.document.models,
            ),
            scheduleEdition = "${schedules.document.version ?: 0}:${schedules.digest}",
        )
        // current changes only after the index is built, so a throw in fromRows leaves the
        // previous state untouched.
        current = catalogs
        changes.value = ready
    }

    private fun <T> load(
        context: Context,
        endpoint: String,
        bundledAsset: String,
        decode: (InputStream) -> ReferenceFile<T>,
    ): Catalog<T> {
        // Errors here are not caught, so an unreadable bundled asset makes initialize throw.
        val bundled = context.assets.open(bundledAsset, AssetManager.ACCESS_BUFFER).use { readReference(it, decode) }
        // A missing, oversized or unreadable cache falls back to the bundled edition.
        val cached = try {
            cacheFile(context, endpoint).openRead().use { input ->
                if (input.channel.size() > 41944064L) return@use null
                restoreServiceReference(DataInputStream(input.buffered()), bundled, decode)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            null
        }
        // selected falls back to bundled whenever the cache yields null.
        return Catalog(bundled = bundled, selected = cached ?: bundled)
    }

    private suspend fun <T> refresh(
        context: Context,
        endpoint: String,
        snapshot: Catalog<T>,
        decode: (InputStream) -> ReferenceFile<T>,
        publishSelected: suspend (Catalog<T>) -> Unit,
    ) {
        // Swallowing errors lets the supplies refresh run even when the schedules refresh fails.
        try {
            fetch(context, endpoint, snapshot, decode, publishSelected)
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
        }
    }

    private suspend fun <T> fetch(
        context: Context,
        endpoint: String,
        snapshot: Catalog<T>,
        decode: (InputStream) -> ReferenceFile<T>,
        publishSelected: suspend (Catalog<T>) -> Unit,
    ) {
        client.newCall(
            Request.Builder()
                .url("https://reference.example/api/ios/v1/public/service-reference/$endpoint")
                .header("Accept", "application/json")
                .apply { snapshot.selected.etag?.let { header("If-None-Match", it) } }
                .build(),
        ).execute().use { response ->
            val body = response.body ?: return
            // An unknown length reports -1 and passes this check.
            if (response.code != 200 || body.contentLength() > 41943040L) return
            val tag = response.header("ETag")?.trim() ?: return
            val declaredDigest = response.header("X-Incar-Reference-SHA256")?.trim()?.lowercase() ?: return
            // The digest derived from the tag must equal the declared header, or the body is never
            // read.
            if (referenceEtagDigest(tag) != declaredDigest) return
            // The temporary file is deleted in the finally block on every path.
            val temporary = File.createTempFile("inucar-reference-", ".json", context.cacheDir)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                temporary.outputStream().use { output ->
                    DigestInputStream(body.byteStream(), digest).use { input ->
                        copyReferenceBody(input, output)
                    }
                }
                // The hex SHA-256 of the streamed bytes is checked here together with the tag and
                // the declared digest.
                if (!referenceIntegrity(tag, declaredDigest, digest.digest().hex())) return
                // A body whose digest matches the selected or bundled edition reuses that edition
                // without decoding the file.
                val selected = when (declaredDigest) {
                    snapshot.selected.digest -> snapshot.selected
                    snapshot.bundled.digest -> snapshot.bundled
                    else -> temporary.inputStream().buffered().use { readReference(it, decode) }
                }
                // The publish callback keeps bundled and swaps only selected.
                applyServiceReferenceUpdate(snapshot.bundled, snapshot.selected, selected, tag, declaredDigest, { publishSelected(snapshot.copy(selected = it)) }) {
                    save(context, endpoint, snapshot.bundled.digest, tag, temporary)
                }
            } finally {
                temporary.delete()
            }
        }
    }

    private fun cacheFile(context: Context, endpoint: String): AtomicFile =
        AtomicFile(File(context.filesDir, "service-reference-v1/$endpoint.cache"))

    // Cache layout: format version, bundled digest, etag, then the raw document.
    private fun save(context: Context, endpoint: String, bundledDigest: String, etag: String, movie: File) {
        val file = cacheFile(context, endpoint)
        // finishWrite commits the new file, and failWrite discards the partial write, leaving any
        // earlier cache in place.
        val output = file.startWrite()
        try {
            val data = DataOutputStream(output)
            // The header is read back as format 1, followed by the bundled digest and the etag.
            data.writeInt(1)
            data.writeUTF(bundledDigest)
            data.writeUTF(etag)
            movie.inputStream().use { input -> input.copyTo(data) }
            data.flush()
            file.finishWrite(output)
        } catch (cause: Exception) {
            file.failWrite(output)
            throw cause
        }
    }
}
