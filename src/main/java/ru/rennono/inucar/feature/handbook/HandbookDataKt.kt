package ru.rennono.inucar.feature.handbook

import android.content.res.AssetManager
import java.io.IOException
import java.net.URI

const val HANDBOOK_ASSETS = "handbook"

/**
 * Only the language before '-' or '_' counts, so "ru-RU" and "ru_KZ" both match; russianServices
 * alone is enough.
 */
fun showsRussianHandbookMaterials(languageTag: String, russianServices: Boolean): Boolean =
    languageTag.substringBefore('-').substringBefore('_').equals("ru", true) || russianServices

/** One Unicode extended grapheme cluster per match. */
val handbookGraphemes: Regex = Regex("\\X")

/**
 * The region-specific (Russian) guide chapters by id; everything else applies everywhere.
 */
val russianGuideChapters: Set<String> =
    setOf("dtp", "evroprotokol", "fuel", "flat-tire", "battery", "locked-keys", "dengi", "pervaya-nedelya")

/**
 * Lowest unfinished index; null when all steps are done or count is 0.
 */
fun nextGuideStep(done: Set<Int>, count: Int): Int? = (0 until count).firstOrNull { it !in done }

fun toggleGuideStep(done: Set<Int>, index: Int, checked: Boolean): Set<Int> =
    if (checked) done + index else done - index

internal fun isHttpsLink(value: String): Boolean {
    val link = try {
        URI.create(value)
    } catch (e: IllegalArgumentException) {
        return false
    }
    // A relative link has no scheme and fails; "https:foo" fails for lack of a host.
    return link.scheme.equals("https", ignoreCase = true) && !link.host.isNullOrEmpty()
}

@Throws(IOException::class)
internal fun AssetManager.handbookText(name: String): String =
    open("$HANDBOOK_ASSETS/$name").bufferedReader().use { it.readText() }

// Runs a handbook read, returning null when it fails with an I/O error or a broken contract.
inline fun <T : Any> readHandbookAsset(read: () -> T?): T? =
    try {
        // Any other exception type still propagates.
        read()
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
