/*
 * Serves journal cover images as a flow that first emits any disk-cached copy, then emits a
 * revalidated network copy only if its bytes differ. The image method maps the URL to a cache file
 * name, reads that file, asks the transport for the cover with the cached etag, and rewrites the
 * file only when the etag or the bytes changed. The readCover and writeCover methods share one
 * binary layout, so a change to one must be mirrored in the other.
 */
package ru.rennono.inucar.feature.papers.journal

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import okhttp3.HttpUrl

class JournalCoverStore(
    private val directory: File,
    private val transport: JournalHttpTransport,
) {
    fun image(url: HttpUrl): Flow<ByteArray?> = flow {
        // A URL that yields no media name emits a single null and ends the flow.
        val name = journalMediaName(url) ?: run { emit(null); return@flow }
        val file = File(directory, name)
        val cached = readJournalCache { readCover(file) }
        cached?.let { emit(it.bytes) }

        val fresh = try {
            when (val response = transport.cover(url, cached?.etag)) {
                // NotModified keeps the cached copy that was already emitted.
                JournalHttpResponse.NotModified -> null
                is JournalHttpResponse.Payload ->
                    response.takeIf { it.bytes.isJournalJpeg(name) }?.let {
                        JournalCover(it.bytes, it.etag)
                    }
            }
        } catch (e: IOException) {
            // A network failure falls back to the cached copy, so null is emitted only when
            // nothing was cached.
            null
        }

        when {
            fresh != null -> {
                if (cached?.etag != fresh.etag || !fresh.bytes.contentEquals(cached?.bytes)) {
                    saveJournalCache { writeCover(file, fresh) }
                }
                // Skips emitting identical bytes twice, for example when only the etag changed.
                if (cached == null || !fresh.bytes.contentEquals(cached.bytes)) emit(fresh.bytes)
            }
            cached == null -> emit(null)
        }
    }.flowOn(Dispatchers.IO)

    // Cache file layout: UTF etag, int length, then the JPEG bytes.
    private fun readCover(file: File): JournalCover? {
        DataInputStream(file.inputStream().buffered()).use { input ->
            val etag = input.readUTF().journalEtag()
            val size = input.readInt()
            // Rejects empty or oversized (over 8 MiB) payloads.
            if (size <= 0 || size > 8_388_608L) return null
            val bytes = ByteArray(size)
            input.readFully(bytes)
            return JournalCover(bytes, etag).takeIf { it.bytes.isJournalJpeg(file.name) }
        }
    }

    private fun writeCover(file: File, cover: JournalCover) {
        writeJournalFile(file) { stream ->
            val data = DataOutputStream(stream)
            data.writeUTF(cover.etag.orEmpty())
            data.writeInt(cover.bytes.size)
            data.write(cover.bytes)
        }
    }
}
