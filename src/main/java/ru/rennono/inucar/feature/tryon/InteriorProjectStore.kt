/*
 * Persists one interior try-on draft in a directory as a versioned JSON manifest beside the
 * imported photos it references. load reads the manifest or, when none exists, migrates a draft
 * from the legacy directory and saves it in the new layout. import stores photo bytes under a
 * random UUID name that photo accepts, and save writes a draft only after its source photo exists.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import java.util.UUID

private const val InteriorRendererVersion = "interior-deterministic-manual-v1"
private const val InteriorCatalogVersion = "interior-local-fixture-2026-08-v1"
const val InteriorLeather = "illustrative-leather-v1"

class InteriorProjectStore(private val directory: File, private val legacy: File? = null) {
    private val manifest = File(directory, "project.json")

    fun load(): InteriorDraft? {
        if (manifest.isFile) {
            // The manifest must be non-empty and at most 4,194,304 bytes; require throws
            // IllegalArgumentException otherwise, as it does for any version other than 1.
            require(manifest.length() in 1L..4_194_304L)
            val document = tryOnJson.decodeFromString<InteriorDocument>(manifest.readText())
            require(document.version == 1)
            return document.draft
        }
        // Migrate a draft saved in the legacy directory layout
        val oldDirectory = legacy ?: return null
        val oldManifest = File(oldDirectory, "draft.json")
        if (!oldManifest.isFile) return null
        require(oldManifest.length() in 1L..4_194_304L)
        val old = tryOnJson.decodeFromString<InteriorDraft>(oldManifest.readText())
        val source = old.source ?: return null
        // The photo is copied before save because save requires the source file to already exist
        // in the new directory.
        val oldPhoto = checkNotNull(photo(source))
        val oldSource = File(oldDirectory, source)
        require(oldSource.length() in 1L..<8_388_608L)
        writeTryOnFile(oldPhoto, oldSource.readBytes())
        // Migrated zones get half their stroke width and the leather material, the only material
        // renderInterior accepts.
        val migrated = old.copy(
            zones = old.zones.mapValues { (_, zone) ->
                zone.copy(
                    strokes = zone.strokes.map { it.copy(width = it.width / 2f) },
                    materialId = InteriorLeather,
                )
            },
        )
        save(migrated)
        return migrated
    }

    fun import(bytes: ByteArray): String {
        require(bytes.size in 1..<8_388_608)
        val name = "${UUID.randomUUID()}.jpg"
        writeTryOnFile(checkNotNull(photo(name)), bytes)
        return name
    }

    fun photo(name: String?): File? =
        name?.takeIf { it.matches(Regex("[a-f0-9-]{36}\\.jpg")) }?.let { File(directory, it) }

    fun save(draft: InteriorDraft) {
        require(photo(draft.source)?.isFile == true)
        write(draft)
    }

    /**
     * Writes a manifest with a null draft instead of deleting it, so load then returns null
     * without falling back to the legacy draft.
     */
    fun removeSaved() = write(null)

    private fun write(draft: InteriorDraft?) = writeTryOnFile(
        manifest,
        tryOnJson.encodeToString(
            InteriorDocument(
                version = 1,
                catalog = InteriorCatalogVersion,
                renderer = InteriorRendererVersion,
                draft = draft,
            ),
        ).encodeToByteArray(),
    )
}
