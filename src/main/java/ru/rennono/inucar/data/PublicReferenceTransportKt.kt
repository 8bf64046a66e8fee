/*
 * Turns a public-reference HTTP response into a PublicReferenceResponse: 304 gives NotModified,
 * and 200 gives Updated with the ETag, normalized digest, body bytes and the JSON meta version.
 * Other statuses, missing or invalid headers, oversized bodies and bad versions throw.
 */
package ru.rennono.inucar.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

import okhttp3.Response

import ru.rennono.inucar.data.blobs.blobShaFormat

internal fun Response.readPublicReference(maxBytes: Int): PublicReferenceResponse {
    if (code == 304) return PublicReferenceResponse.NotModified
    if (code != 200) throw ApiFailure(code, null)
    val etag = header("ETag")?.takeIf { it.isNotBlank() }
        ?: throw IOException("Reference ETag is missing")
    // The digest is trimmed and lowercased before the blobShaFormat check, so letter case or
    // surrounding spaces in the header are accepted.
    val hash = header("X-Incar-Reference-SHA256")?.trim()?.lowercase(Locale.ROOT)
        ?.takeIf { blobShaFormat.matches(it) }
        ?: throw IOException("Reference digest is missing or invalid")
    val source = body ?: throw IOException("Reference body is missing")
    // An unknown length is reported as -1 and passes this early check, so the read loop enforces
    // the limit on the bytes actually read.
    if (source.contentLength() > maxBytes) throw IOException("Reference body exceeds its limit")
    val bytes = source.byteStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val output = ByteArrayOutputStream()
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before writing: with maxBytes 10 and 8 bytes buffered, a 3-byte read
            // throws, while a 2-byte read fits exactly.
            if (read > maxBytes - output.size()) throw IOException("Reference body exceeds its limit")
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    // The version must be a JSON number (not a string) within the safe integer range.
    val version = ((apiJson.parseToJsonElement(bytes.decodeToString(throwOnInvalidSequence = true)) as? JsonObject)
        ?.get("meta") as? JsonObject)
        ?.get("версия")
        .let { it as? JsonPrimitive }
        ?.takeIf { !it.isString }
        ?.longOrNull
        ?.takeIf { it in 1 until (1L shl 53) }
        ?: throw SerializationException("Invalid reference version")
    return PublicReferenceResponse.Updated(bytes, etag, hash, version)
}
