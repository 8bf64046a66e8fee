package ru.rennono.inucar.feature.handbook

import java.util.Locale
import kotlinx.serialization.json.Json

/** Strict handbook content parsers; every invariant is checked via `require`, never relaxed at runtime. */
object HandbookData {
    /**
     * Unknown JSON keys are ignored, so extra fields in an asset never fail decoding; only the
     * require checks reject content.
     */
    val json = Json { ignoreUnknownKeys = true }

    fun guide(text: String): GuideBook {
        val book = json.decodeFromString<GuideBook>(text)
        require(book.version == 1 && book.chapters.isNotEmpty())
        // Chapter ids must be unique across the book, but contact ids only within one chapter.
        require(book.chapters.map { it.id }.distinct().size == book.chapters.size)
        book.chapters.forEach { chapter ->
            require(chapter.contacts.map { it.id }.distinct().size == chapter.contacts.size)
            chapter.contacts.forEach { require(isHttpsLink(it.siteURL)) }
        }
        return book
    }

    fun articles(text: String): ArticleCatalog {
        val catalog = json.decodeFromString<ArticleCatalog>(text)
        require(catalog.version == 1 && catalog.sections.isNotEmpty() && isHttpsLink(catalog.indexURL))
        // Only the counts are compared: sections listing 3 and 2 articles need exactly 5 catalog
        // articles.
        require(catalog.sections.sumOf { it.articles.size } == catalog.articles.size)
        require(catalog.rubrics.map { it.id }.distinct().size == catalog.rubrics.size)
        require(catalog.articles.map { it.id }.distinct().size == catalog.articles.size)
        catalog.articles.forEach {
            require(it.minutes > 0)
            require(isHttpsLink(it.url))
        }
        return catalog
    }

    fun paint(name: String, text: String): List<PaintRecord> {
        // Only this exact legacy name decodes as version 1; every other name must be a version 2
        // catalog.
        val records = if (name == "paint-codes-v1.json") {
            json.decodeFromString<LegacyPaintCatalog>(text).let { catalog ->
                require(catalog.version == 1)
                catalog.records
            }
        } else {
            json.decodeFromString<PaintCatalog>(text).let { catalog ->
                require(catalog.version == 2)
                catalog.records()
            }
        }
        // One invalid record rejects the whole file, not just that record.
        require(records.isNotEmpty() && records.all { it.isValid })
        // Ids are case-sensitive here; the merge across files below ignores case.
        require(records.map { it.id }.distinct().size == records.size)
        return records
    }

    /**
     * Loads the paint part files (`paint-codes-v2-*.json`) in name order. Each file
     * stands alone: a file that is missing (`read` returns null), fails to read, or
     * breaks its own format or contract is skipped without taking the files that load
     * cleanly down with it.
     */
    fun paintRecords(names: List<String>, read: (String) -> String?): List<PaintRecord> {
        val records = names
            .filter { it.startsWith("paint-codes-v2-") && it.endsWith(".json") }
            .sorted()
            .flatMap { name -> readHandbookAsset { read(name)?.let { paint(name, it) } }.orEmpty() }
        // Duplicate ids across files (case-insensitive) keep the first record in sorted file order.
        return records.distinctBy { it.id.lowercase(Locale.ROOT) }
    }

    fun wmi(text: String): WmiBook {
        val book = json.decodeFromString<WmiBook>(text)
        require(book.version == 1 && book.regions.isNotEmpty() && book.manufacturers.isNotEmpty())
        require(book.manufacturers.map { it.wmi }.distinct().size == book.manufacturers.size)
        // Every WMI code must be exactly 3 characters.
        book.manufacturers.forEach { require(it.wmi.length == 3 && it.manufacturer.isNotBlank()) }
        return book
    }
}
