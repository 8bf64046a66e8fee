/*
 * Turns the bundled file texts into a film catalog refresh, keyed by a hash of the films text, and
 * a reference catalog carrying its bundled version. Every lookup uses getValue, so a missing name
 * throws NoSuchElementException.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Builds the film catalog refresh and the reference catalog from the already-read bundled files.
internal suspend fun buildTryOnCatalogs(
    context: Context,
    files: Map<String, String>,
): Pair<TryOnCatalogRefresh, TryOnReferenceCatalog> {
    val root = File(context.cacheDir, "tryon")
    val hash = filmCatalogSha(files.getValue("films").encodeToByteArray())
    // Expects a top-level object whose version field is an integer; any other shape throws.
    val referenceVersion = tryOnJson.parseToJsonElement(files.getValue("offline-reference-versions-v1"))
        .jsonObject.getValue("version").jsonPrimitive.long
    val films = TryOnCatalogRefresh(context.tryOnFilmCatalogFile(), bundleSha = hash)
    val references = TryOnReferenceCatalog(
        File(root, "reference-catalog-v1.json"),
        tryOnReferenceNames.associateWith { files.getValue(it) },
        bundledVersion = referenceVersion,
    )
    return films to references
}
