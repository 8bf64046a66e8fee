/*
 * Turns a loaded guide book into what the handbook screen shows: a load result, a searchable
 * contents view, and small layout and navigation decisions. guideContents drives the flow. It
 * filters the book for road-law material, normalizes the query, and matches each chapter's
 * searchable text. It then groups the matches and lifts out the hero and the hero's group.
 * Matching only works because normalizedGuideSearch is applied to both the query and every
 * candidate text.
 */
package ru.rennono.inucar.feature.handbook

import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import ru.rennono.inucar.ui.design.InUCarLayout

/**
 * A null read, an IOException or an IllegalArgumentException all end as Unavailable; any other
 * exception propagates to the caller.
 */
internal fun readGuideBook(read: () -> String?): GuideLoad {
    val book = try {
        read()?.let(HandbookData::guide)
    } catch (error: IOException) {
        null
    } catch (error: IllegalArgumentException) {
        null
    }
    return book?.let(GuideLoad::Ready) ?: GuideLoad.Unavailable
}

/**
 * Returns null whenever Russian materials are hidden, even if the chapter exists.
 */
internal fun GuideBook.visibleEuroprotocol(showRussianMaterials: Boolean): GuideChapter? =
    chapters.takeIf { showRussianMaterials }?.firstOrNull { it.id == EUROPROTOCOL_CHAPTER }

/**
 * Only the flat-tire chapter still carrying its default title gets the supplied text; any other
 * title is kept.
 */
internal fun GuideChapter.guideTitle(flatTire: String): String =
    if (id == FLAT_TIRE_CHAPTER && title == "Пробили колесо") flatTire else title

internal fun guideShowsCounter(chapter: GuideChapter): Boolean =
    chapter.id != EUROPROTOCOL_CHAPTER

/**
 * The accident chapter never uses step pages, and neither does a chapter without steps.
 */
internal val GuideChapter.usesGuideStepPages: Boolean
    get() = id != ACCIDENT_CHAPTER && steps.isNotEmpty()

internal fun GuideChapter.isFuelSignStep(index: Int): Boolean =
    id == FUEL_CHAPTER && steps.getOrNull(index)?.title == "Знак"

internal fun guideContents(
    book: GuideBook,
    query: String,
    showRoadLaw: Boolean,
    canOpenDocuments: Boolean,
    copy: GuideContentsCopy,
    locale: Locale = Locale.ROOT,
    translate: (String) -> String = { it },
): GuideContents {
    val visibleBook = book.visible(showRoadLaw)
    val search = query.normalizedGuideSearch(locale)
    val hero = visibleBook.chapters.firstOrNull(GuideChapter::hero)
    // The hero is removed before grouping so it is never listed twice; groupBy keeps groups in the
    // order their first chapter appears.
    val matches =
        visibleBook.chapters
            .filterNot { it.id == hero?.id }
            .filter { chapter -> chapter.matchesSearch(search, copy, translate, locale) }
    val groups =
        matches
            .groupBy(GuideChapter::group)
            .map { (name, chapters) -> GuideGroup(name, chapters.ordered()) }
    // The hero's group is found even when the hero itself fails the search; it is null when no
    // chapter of that group matched.
    val heroGroup = groups.firstOrNull { it.name == hero?.group }
    val visibleHero =
        hero?.takeIf { chapter ->
            chapter.matchesSearch(search, copy, translate, locale)
        }
    // The Europrotocol chapter also stays inside its group; here it is surfaced separately, only
    // with road law shown and a matching search.
    val visibleEuroprotocol =
        visibleBook
            .visibleEuroprotocol(showRoadLaw)
            ?.takeIf { chapter ->
                chapter.matchesSearch(search, copy, translate, locale)
            }
    val visibleGroups =
        groups
            .filterNot { it == heroGroup }
    // Shelf and footer disappear while searching; documents also appear for a query found in the
    // documents or insurance copy.
    return GuideContents(
        hero = visibleHero,
        europrotocol = visibleEuroprotocol,
        roadGroup = heroGroup,
        otherGroups = visibleGroups,
        showDocuments =
            showRoadLaw &&
                canOpenDocuments &&
                (
                    search.isEmpty() ||
                        search.containsQuery(locale, copy.documents) ||
                        search.containsQuery(locale, copy.insurance)
                ),
        showShelf = showRoadLaw && search.isEmpty(),
        showFooter = search.isEmpty(),
    )
}

private fun String.containsQuery(
    locale: Locale,
    value: String,
): Boolean = value.normalizedGuideSearch(locale).contains(this)

/**
 * Example: "  Éz\tB " lowercases to "  éz\tb ", NFD splits é into e plus a combining mark, the
 * mark is dropped, the whitespace collapses, and trim gives "ez b".
 */
private fun String.normalizedGuideSearch(locale: Locale): String =
    Normalizer.normalize(lowercase(locale), Normalizer.Form.NFD)
        .replace(diacritics, "")
        .replace(whitespace, " ")
        .trim()

/**
 * An empty normalized query matches every chapter; otherwise each text is translated, then
 * normalized, and the lazy sequence stops at the first hit.
 */
private fun GuideChapter.matchesSearch(
    search: String,
    copy: GuideContentsCopy,
    translate: (String) -> String,
    locale: Locale,
): Boolean = search.isEmpty() || searchableGuideText(copy).any { search.containsQuery(locale, translate(it)) }

private val whitespace = Regex("[\\p{Z}\\s]+")
private val diacritics = Regex("\\p{M}+")

private fun GuideChapter.searchableGuideText(copy: GuideContentsCopy): Sequence<String> =
    sequence {
        // Both the displayed and the raw title are searched, so either wording finds the chapter.
        yield(guideTitle(copy.flatTire))
        yield(title)
        yield(group)
        yield(lead)
        intro?.let { yield(it) }
        if (id == ACCIDENT_CHAPTER) {
            yield(copy.accident)
        }
        steps.forEachIndexed { index, step ->
            yield(if (isFuelSignStep(index)) copy.warningTriangle else step.title)
            yield(step.text)
            yieldAll(step.bullets.asSequence().map { it.text })
        }
        sections.forEach { section ->
            yield(section.title)
            yieldAll(section.paragraphs)
            yieldAll(section.bullets.asSequence().map { it.text })
        }
    }

private fun List<GuideChapter>.ordered(): List<GuideChapter> {
    // Moves the Europrotocol chapter to the front and keeps the others' order; the list is
    // returned unchanged when it is absent.
    val review = firstOrNull { it.id == EUROPROTOCOL_CHAPTER } ?: return this
    return listOf(review) + filterNot { it.id == EUROPROTOCOL_CHAPTER }
}

internal fun guideStacksControls(
    widthDp: Float,
    fontScale: Float,
): Boolean = widthDp < InUCarLayout.entryMinimumWidth.value || fontScale >= InUCarLayout.verticalFontScale

/**
 * A single translated figure value longer than six characters, such as "1234567", forces the table
 * layout.
 */
internal fun GuidePlate.guideLayout(translate: (String) -> String): GuidePlate.Layout =
    if (figures.any { translate(it.value).length > 6 }) GuidePlate.Layout.table else layout

/**
 * For a path ["a","b","c"] this gives ["a","b"]; a path of size 0 or 1 gives null.
 */
internal fun handbookBackPath(path: List<String>): List<String>? = path.takeIf { it.size > 1 }?.dropLast(1)

internal fun shouldCloseHandbookDocuments(
    showRussianMaterials: Boolean,
    openedDocumentsFromHandbook: Boolean,
): Boolean = !showRussianMaterials && openedDocumentsFromHandbook

internal const val EUROPROTOCOL_CHAPTER = "evroprotokol"
private const val FUEL_CHAPTER = "fuel"
internal const val ACCIDENT_CHAPTER = "dtp"
private const val FLAT_TIRE_CHAPTER = "flat-tire"
