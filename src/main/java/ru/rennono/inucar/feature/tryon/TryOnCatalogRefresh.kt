/*
 * Caches a film catalog body on disk per bundle hash and rebuilds a checked FilmCatalogRevision
 * either from that cache or from a conditional fetch. Both cached and refresh route bodies through
 * decode, and refresh writes the cache file only after decode succeeds.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import java.util.Base64

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject

/**
 * Set at 12 MiB, which is above the 8 MiB body limit because the cached body is stored as Base64
 * text inside JSON.
 */
private const val TRY_ON_FILE_MAX_BYTES: Long = 12L * 1024L * 1024L
private const val CATALOG_REFRESH_BODY_LIMIT_BYTES: Int = 8 * 1024 * 1024

// Keeps the film catalog body cached per app bundle and refreshes it with a conditional fetch;
// every body is verified against its ETag and items hash before use.
class TryOnCatalogRefresh(private val file: File, private val bundleSha: String) {
    @Serializable private data class CacheRecord(val version: Int, val bundleSha: String, val etag: String, val itemsSha: String, val body: String)

    /**
     * Any failure yields null, including a missing file, bad JSON, a version or bundle mismatch,
     * or a failed check, so callers see it as no cache.
     */
    fun cached(): FilmCatalogRevision? = runCatching {
        require(file.length() in 1..TRY_ON_FILE_MAX_BYTES)
        val record = tryOnJson.decodeFromString<CacheRecord>(file.readText())
        require(record.version == 1 && record.bundleSha == bundleSha)
        decode(Base64.getDecoder().decode(record.body), record.etag, record.itemsSha)
    }.getOrNull()

    suspend fun refresh(cached: FilmCatalogRevision?, fetch: suspend (String?) -> FilmCatalogResponse): FilmCatalogRevision {
        // A not-modified reply is useless without a cached copy, so fetch again unconditionally.
        val response = fetch(cached?.etag).let {
            if (it == FilmCatalogResponse.NotModified && cached == null) fetch(null) else it
        }
        return when (response) {
            // If the unconditional refetch also answers NotModified, cached is still null and this
            // throws IllegalStateException.
            FilmCatalogResponse.NotModified -> checkNotNull(cached)
            is FilmCatalogResponse.Data -> {
                // Decoding before writing means a body that fails a check throws and leaves the
                // old cache file in place.
                decode(response.body, response.etag, response.itemsSha)
                    .also {
                        writeTryOnFile(
                            file,
                            tryOnJson.encodeToString(
                                CacheRecord(1, bundleSha, response.etag, response.itemsSha, Base64.getEncoder().encodeToString(response.body)),
                            ).encodeToByteArray(),
                        )
                    }
            }
        }
    }

    private fun decode(body: ByteArray, etag: String, itemsSha: String): FilmCatalogRevision {
        require(body.size in 1..CATALOG_REFRESH_BODY_LIMIT_BYTES && filmCatalogEtag.matches(etag) && catalogSha.matches(itemsSha))
        // The ETag with its surrounding quotes removed must equal the hash of the raw body bytes.
        require(filmCatalogSha(body) == etag.trim('"'))
        val text = body.decodeToString(throwOnInvalidSequence = true)
        val envelope = tryOnJson.decodeFromString<Envelope>(text)
        require(envelope.schemaVersion == 1 && envelope.catalog == "films" && envelope.count == envelope.items.size)
        // For example, an itemsSha starting "abcdef123456" requires the revision
        // "films-v1.abcdef123456".
        require(envelope.itemsSha256 == itemsSha && envelope.revision == "films-v1.${itemsSha.take(12)}")
        val itemsNode = checkNotNull(tryOnJson.parseToJsonElement(text).jsonObject["items"])
        // The items hash is taken over the re-serialized items element from the parsed tree, not
        // over the raw substring of the body.
        require(filmCatalogSha(itemsNode.toString().encodeToByteArray()) == itemsSha)
        validateCatalogFilms(envelope.items)
        return FilmCatalogRevision(etag, envelope.revision, envelope.items)
    }

    @Serializable private data class Envelope(
        val schemaVersion: Int,
        val catalog: String,
        val revision: String,
        val itemsSha256: String,
        val count: Int,
        val items: List<Film>,
    )
}
