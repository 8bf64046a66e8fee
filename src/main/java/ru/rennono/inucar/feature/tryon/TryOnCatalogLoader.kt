/*
 * On the IO dispatcher, reads each listed asset as UTF-8 text, loads TryOnCatalog from those texts
 * and returns the texts as well, so they can be reused without reading the assets again.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the bundled try-on catalog files and loads the catalog from them.
internal suspend fun loadTryOnCatalogs(context: Context): Pair<TryOnCatalog, Map<String, String>> =
    withContext(Dispatchers.IO) {
        val names = tryOnReferenceNames + listOf("films", "catalog-v2-vinyl", "offline-reference-versions-v1")
        // A missing asset makes open throw, which fails the whole load.
        val files = names.associateWith { name ->
            context.assets.open("tryon/Catalogs/$name.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
        TryOnCatalog.load(files::getValue) to files
    }
