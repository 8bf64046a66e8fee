/*
 * Validates, restores and installs downloaded service reference data. A body is copied under a 40
 * MiB cap, then hashed with SHA-256 while it is decoded. It is accepted only when the ETag digest,
 * the declared digest and the computed hash all agree, and canInstall approves it. An update is
 * published before it is persisted, and a cache is restored only when its schema and bundled
 * digest match. The composable starts the store on composition, on each retry and on every resume.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

private const val cacheSchema = 1
private const val referenceMaxBytes = 40L * 1024 * 1024
private const val refreshInterval = 60L * 60 * 1000

/**
 * Accepts a strong or weak quoted ETag and strips one compression suffix, so W/"<64 hex>-gzip"
 * yields the lowercase 64-hex digest; anything else yields null.
 */
fun referenceEtagDigest(raw: String): String? {
    val trimmed = raw.trim()
    val strong = trimmed.removePrefix("W/")
    if (strong.length < 2 || strong.first() != '"' || strong.last() != '"') return null
    val value = strong.substring(1, strong.lastIndex)
    val digest = listOf("-gzip", "-br", "-zstd")
        .firstOrNull(value::endsWith)
        ?.let(value::removeSuffix)
        ?: value
    return digest.lowercase().takeIf { it.length == 64 && it.all { ch -> ch in "0123456789abcdef" } }
}

fun referenceIntegrity(etag: String, declared: String, actual: String): Boolean {
    // A null ETag digest never equals the non-null declared digest, so an unparsable ETag always
    // fails.
    return referenceEtagDigest(etag) == declared && declared == actual
}

fun referenceIsCurrent(
    version: Long?,
    rows: Int,
    bundledVersion: Long,
    bundledRows: Int,
    installedVersion: Long,
): Boolean {
    val incoming = version ?: return false
    // Example with bundled version 10 and 100 rows, installed 12: incoming 12 with 50 rows passes
    // (12>10, 12>=12, 100>=100), while 49 rows fails.
    return incoming > bundledVersion && incoming >= installedVersion &&
        rows > 0 && rows.toLong() * 2 >= bundledRows
}

fun copyReferenceBody(input: InputStream, output: OutputStream, limit: Long = referenceMaxBytes): Long {
    var total = 0L
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        total += read
        // The limit is checked before writing, so the chunk that crosses it is never written, but
        // earlier chunks are already in output.
        if (total > limit) throw IOException("Reference exceeds size limit")
        output.write(buffer, 0, read)
    }
    if (total == 0L) throw IOException("Empty reference")
    return total
}

@Composable
internal fun rememberServiceReference(retry: Int = 0): ReferenceState {
    val context = LocalContext.current.applicationContext
    // Changing retry relaunches this effect, and any retry above zero forces a refresh.
    LaunchedEffect(context, retry) { ServiceReferenceStore.start(context, forceRefresh = retry > 0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        ServiceReferenceStore.start(context, forceRefresh = false)
    }
    return ServiceReferenceStore.state.collectAsStateWithLifecycle().value
}

internal suspend fun <T> applyServiceReferenceUpdate(
    bundled: ReferenceEdition<T>,
    selected: ReferenceEdition<T>,
    candidate: ReferenceEdition<T>,
    etag: String,
    declaredDigest: String,
    publish: suspend (ReferenceEdition<T>) -> Unit,
    persist: () -> Unit,
) {
    if (!referenceIntegrity(etag, declaredDigest, candidate.digest)) return
    // An identical digest and ETag means nothing changed, so nothing is republished.
    if (candidate.digest == selected.digest && etag == selected.etag) return
    if (!canInstall(candidate, bundled, selected)) return

    val edition = candidate.copy(etag = etag)
    publish(edition)
    // Persist failures are swallowed, so the published edition stays in effect; cancellation is
    // still rethrown.
    try { persist() } catch (error: CancellationException) { throw error } catch (_: Exception) { Unit }
}

internal fun <T> restoreServiceReference(
    input: DataInputStream,
    bundled: ReferenceEdition<T>,
    decode: (InputStream) -> ReferenceFile<T>,
): ReferenceEdition<T>? = safeRead {
    // Cache layout is int schema, UTF bundled digest, UTF ETag, then the body; a cache written for
    // another bundle is dropped.
    if (input.readInt() != cacheSchema || input.readUTF() != bundled.digest) return@safeRead null
    val etag = input.readUTF()
    val cached = readReference(input, decode)
    // Passing cached.digest twice checks only that the stored ETag carries the body's real hash.
    if (referenceIntegrity(etag, cached.digest, cached.digest) &&
        canInstall(cached, bundled, bundled)
    ) cached.copy(etag = etag) else null
}

internal fun <T> readReference(
    input: InputStream,
    decode: (InputStream) -> ReferenceFile<T>,
): ReferenceEdition<T> {
    val digest = MessageDigest.getInstance("SHA-256")
    val stream = DigestInputStream(input, digest)
    // The decoder may stop before the end of the body.
    val file = decode(stream)
    val buffer = ByteArray(8192)
    // Drain the rest so the digest covers the whole body.
    while (stream.read(buffer) != -1) Unit
    return ReferenceEdition(file, digest.digest().hex())
}

internal fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

private fun <T> canInstall(
    candidate: ReferenceEdition<T>,
    bundled: ReferenceEdition<T>,
    installed: ReferenceEdition<T>,
): Boolean = candidate.digest == bundled.digest ||
    referenceIsCurrent(
        candidate.document.version,
        candidate.document.models.size,
        bundled.document.version ?: 0L,
        bundled.document.models.size,
        installed.document.version ?: 0L,
    )

/**
 * CancellationException is rethrown so coroutine cancellation still propagates; every other
 * exception becomes null.
 */
private inline fun <T> safeRead(block: () -> T): T? = try {
    block()
} catch (error: CancellationException) {
    throw error
} catch (_: Exception) {
    null
}
