/*
 * Keeps downloaded reference catalogs checked, cached on disk and laid over a TryOnCatalog. cached
 * reads the cache file, re-checks each stored record through accept and builds a Snapshot. refresh
 * fetches every reference name with its stored etag, checks new bodies through accept and rewrites
 * the cache only when the records changed. accept is the single gate: size, digest, version floor,
 * row count and content all go through it, and apply rebuilds the catalog from whatever records
 * pass.
 */
package ru.rennono.inucar.feature.tryon

import androidx.annotation.VisibleForTesting
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class TryOnReferenceCatalog(private val cache: File, bundled: Map<String, String>, private val bundledVersion: Long) {
    /**
     * Each Record stores this digest, so cached drops any record saved against a different bundled
     * file, because the recomputed Record no longer equals the stored one.
     */
    private val bundleHashes = bundled.mapValues { filmCatalogSha(it.value.encodeToByteArray()) }
    /** Item counts of the bundled catalogs; a download may not shrink a catalog below half of these. */
    private val bundledSizes = bundled.mapValues { rows(it.value).size }

    fun cached(catalog: TryOnCatalog): Snapshot = runCatching {
        // A missing or empty file has length 0 and fails here, so the result is the plain catalog
        // with no records.
        require(cache.length() in 1..16_777_216L)
        tryOnJson.decodeFromString<Map<String, Record>>(cache.readText())
            .filter { (name, record) ->
                runCatching { name in tryOnReferenceNames && accept(name, record.body, record.etag, record.hash, 0) == record }
                    .getOrDefault(false)
            }
            .let { Snapshot(apply(catalog, it), it) }
    }.getOrElse { Snapshot(catalog, emptyMap()) }

    suspend fun refresh(
        catalog: TryOnCatalog,
        current: Snapshot,
        fetch: suspend (String, String?) -> TryOnReferenceResponse,
    ): Snapshot {
        val records = current.records.toMutableMap()
        tryOnReferenceNames.forEach { name ->
            val existing = records[name]
            // fetch gets the stored etag, or null when nothing is cached; NotModified keeps the
            // existing record.
            loadForTryOn { when (val result = fetch(name, existing?.etag)) {
                TryOnReferenceResponse.NotModified -> Unit
                is TryOnReferenceResponse.Data -> {
                    require(result.body.size in 1..4_194_304)
                    // Passing the existing version blocks downgrades, though an equal version is
                    // still accepted.
                    records[name] = accept(name, result.body.decodeToString(throwOnInvalidSequence = true), result.etag, result.hash, existing?.version ?: 0)
                }
            } }
        }
        // Records compare by value, so an unchanged map returns the same snapshot and skips the
        // disk write.
        if (records == current.records) return current
        // Any failure while applying or writing returns current, discarding the new records.
        return runCatching {
            Snapshot(apply(catalog, records), records.toMap()).also { snapshot ->
                val bytes = tryOnJson.encodeToString(snapshot.records).encodeToByteArray()
                require(bytes.size <= 16_777_216)
                writeTryOnFile(cache, bytes)
            }
        }.getOrDefault(current)
    }

    @VisibleForTesting
    internal fun accept(name: String, body: String, etag: String, hash: String, installedVersion: Long): Record {
        val normalizedHash = hash.trim().lowercase()
        val bytes = body.encodeToByteArray()
        require(bytes.size in 1..4_194_304 && referenceDigest.matches(normalizedHash))
        // The body's digest must equal both the given hash and the digest derived from the etag.
        require(filmCatalogSha(bytes) == normalizedHash && referenceEtagDigest(etag) == normalizedHash)
        val root = tryOnJson.parseToJsonElement(body) as JsonObject
        // The version must be a JSON number, not a quoted string, in 1..9007199254740991.
        val version = ((root["meta"] as? JsonObject)?.get("версия") as? JsonPrimitive)?.takeIf { !it.isString }
            ?.longOrNull?.takeIf { it in 1..9_007_199_254_740_991L }
        require(version != null && version > bundledVersion && version >= installedVersion)
        val rows = root["items"] as JsonArray
        // A bundled catalog of 10 items needs at least 5 rows, since 5 * 2 >= 10; getValue throws
        // for a name that was not bundled.
        require(rows.isNotEmpty() && rows.size * 2 >= bundledSizes.getValue(name))
        // Parsing here only validates; the parsed lists are discarded.
        if (name == "presets") readPresets(rows) else readOptions(name, rows)
        return Record(bundleHashes.getValue(name), body, etag.trim(), normalizedHash, version)
    }

    private fun apply(catalog: TryOnCatalog, records: Map<String, Record>): TryOnCatalog {
        // With no records the catalog is returned untouched.
        if (records.isEmpty()) return catalog
        return catalog.withReferences(
            options = { name -> records[name]?.let { readOptions(name, rows(it.body)) } },
            presets = records["presets"]?.let { readPresets(rows(it.body)) },
        )
    }

    private fun readPresets(rows: JsonArray): List<LookPreset> =
        tryOnJson.decodeFromString<List<LookPreset>>(rows.toString()).also { presets ->
            validateIds(presets.map(LookPreset::id))
            require(presets.all { it.labelRu.isNotBlank() && it.descriptionRu.isNotBlank() && it.selection.categoryCount > 0 })
        }

    private fun readOptions(name: String, rows: JsonArray): List<CatalogOption> =
        tryOnJson.decodeFromString<List<CatalogOption>>(rows.toString()).also { options ->
            validateIds(options.map(CatalogOption::id))
            options.forEach { option ->
                require(option.labelRu.isNotBlank() && listOfNotNull(option.hex, option.hex2).all(optionColor::matches))
                option.vlt?.let { require(it in 0..100) }
                // Only wheels and bodykits carry previews, and only at their fixed configurator path.
                option.preview?.let {
                    require(name in listOf("wheels", "bodykits") && it == "configurator/$name/${option.id}.webp")
                }
            }
        }

    /**
     * A duplicate id makes the set smaller than the list and fails.
     */
    private fun validateIds(ids: List<String>) = require(ids.all(catalogId::matches) && ids.toSet().size == ids.size)

    /**
     * Accepts a bare array or an object with an items array, so both bundled and downloaded bodies
     * can be read.
     */
    private fun rows(body: String): JsonArray = when (val root = tryOnJson.parseToJsonElement(body)) {
        is JsonArray -> root
        is JsonObject -> root["items"] as JsonArray
        else -> error("Invalid reference catalog")
    }

    data class Snapshot(val catalog: TryOnCatalog, val records: Map<String, Record>)

    /** [bundleHash] binds the cache to the exact bundled file whose version/size supplied the floor. */
    @Serializable
    data class Record(val bundleHash: String, val body: String, val etag: String, val hash: String, val version: Long)
}
