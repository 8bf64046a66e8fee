/*
 * Holds a serializable paint catalog of named sources and record groups, and flattens it into
 * PaintRecord rows that combine each record with its group's manufacturer, market and scope and
 * with its source's name, URL and note.
 */
package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

@Serializable
data class PaintCatalog(
    val version: Int,
    val sources: Map<String, PaintSource>,
    val groups: List<PaintGroup>
) {
    fun records(): List<PaintRecord> = groups.flatMap { group ->
        val source = requireNotNull(sources[group.source]) { "Missing paint source: ${group.source}" }
        // The id slug lowercases the code, turns each run of non-letters and non-digits into one
        // hyphen, then trims edge hyphens: group "honda" with code " NH / 731P " gives
        // "honda-nh-731p".
        group.records.map { record ->
            val code = record.code.lowercase()
                .replace(paintCodeSeparator, "-")
                .trim('-')
            PaintRecord(
                id = "${group.id}-$code",
                manufacturer = group.manufacturer,
                code = record.code,
                name = record.name,
                finish = record.finish,
                displayHex = record.displayHex,
                market = group.market,
                scope = group.scope,
                sourceName = source.name,
                sourceURL = source.url,
                sourceNote = source.note
            )
        }
    }
}

internal val paintHexColor = Regex("#[0-9a-fA-F]{6}")
/**
 * Unicode-aware, so Cyrillic letters stay in the slug.
 */
private val paintCodeSeparator = Regex("[^\\p{L}\\p{N}]+")
