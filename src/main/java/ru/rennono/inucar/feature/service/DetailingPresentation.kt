package ru.rennono.inucar.feature.service

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.serialization.json.JsonObject

import ru.rennono.inucar.R

/**
 * The message resource and its arguments for removing a detailing
 * record. A record with no date gets the generic line; a dated one also
 * names the day in the given zone.
 */
fun detailingRemovalMessage(title: String, performedAt: Instant?, zone: ZoneId): Pair<Int, Array<String>> {
  if (performedAt == null) {
    return R.string.service_remove_detail_message to arrayOf(title)
  }
  // The day is taken in the given zone, so one instant can name different dates in different
  // zones.
  val on = performedAt.atZone(zone).toLocalDate().displayDate()
  return R.string.service_remove_detail_message_date to arrayOf(title, on)
}

/**
 * Every detailing record whose coverage has an end date, soonest lapse
 * first, ties broken by row id. Records without an end date are left out.
 */
fun detailingRenewals(rows: List<BookRow>, today: LocalDate, zone: ZoneId): List<DetailingRenewal> =
  rows.mapNotNull { row ->
    val until = row.item.coverage(today, zone).until ?: return@mapNotNull null
    DetailingRenewal(row, until)
  }.sortedWith(compareBy({ it.until }, { it.row.id.lowercase() }))

/**
 * Where the work of this kind was done before, for the reopened form.
 *
 * Without a kind nothing is looked up and the place stays unspecified.
 * The place name is only carried along for another service.
 */
fun detailingPlaceSuggestion(rows: List<JsonObject>, kind: DetailKind?): DetailingPlaceSuggestion {
  // With no matching record of this kind, item is null and the place falls back below.
  val item = kind?.let { target ->
    rows.filter { it.text("kind") == target.name }.minWithOrNull(datedItemsOrder)
  }
  // A null item or an unknown place string both end up as unspecified.
  val place = DetailPlace.entries.firstOrNull { it.name == item?.text("place") } ?: DetailPlace.unspecified
  // The free-text name survives only for otherService; a missing name becomes empty.
  val name = if (place == DetailPlace.otherService) item?.text("placeName") ?: "" else ""
  return DetailingPlaceSuggestion(place, name)
}

/**
 * The passport's sections in order.
 *
 * A failure shows the error, a page not loaded yet shows the loading
 * state, and loaded rows get a summary. The care and lifetime cards are
 * always there; once loaded without failure, the journal or the empty
 * state follows.
 */
fun detailingPassportSections(ready: Boolean, failed: Boolean, hasRows: Boolean): List<DetailingPassportSection> =
  buildList {
    // Failure wins over loading, so failed and not ready still shows only Error.
    when {
      failed -> add(DetailingPassportSection.Error)
      !ready -> add(DetailingPassportSection.Loading)
      hasRows -> add(DetailingPassportSection.Summary)
    }
    add(DetailingPassportSection.Care)
    add(DetailingPassportSection.Lifetime)
    // Not ready gives Loading, Care, Lifetime; ready without rows gives Care, Lifetime, Empty.
    if (ready && !failed) {
      add(if (hasRows) DetailingPassportSection.Journal else DetailingPassportSection.Empty)
    }
  }

/**
 * A finished record's place. The name is kept for every category, not
 * only the free-text one; nothing is returned when there is neither a
 * name nor a known place.
 */
fun detailingRecordPlace(rawPlace: String?, rawName: String?): DetailingPlaceSuggestion? {
  val place = DetailPlace.entries.firstOrNull { it.name == rawPlace } ?: DetailPlace.unspecified
  val name = (rawName ?: "").cleaned(60)
  // An unknown place with a name still yields a result, with the place unspecified.
  return if (name.isEmpty() && place == DetailPlace.unspecified) {
    null
  } else {
    DetailingPlaceSuggestion(place, name)
  }
}

/**
 * The worst of a record's terms, or null when none of them is at least
 * [Coverage.Active].
 */
fun worstCoverage(terms: List<Coverage>): Coverage? {
  // Empty terms give null.
  val worst = terms.maxOrNull()
  return worst?.takeIf { it >= Coverage.Active }
}

/**
 * A standalone record's primary line, down a ladder that never reads
 * empty: the product, then the areas, then the date, then the category
 * as a last resort. The source says which rung gave the title.
 */
fun detailingRowTitle(kind: String, product: String, areas: String, date: String?): DetailingRowTitle = when {
  // A product equal to the category is skipped so the title does not just repeat the kind.
  product.isNotBlank() && product != kind -> DetailingRowTitle(product, DetailingTitleSource.Product)
  areas.isNotBlank() -> DetailingRowTitle(areas, DetailingTitleSource.Areas)
  date != null -> DetailingRowTitle(date, DetailingTitleSource.Date)
  else -> DetailingRowTitle(kind, DetailingTitleSource.Kind)
}

/**
 * Image attachments in reading order.
 *
 * Photos are grouped by the subject read from their name (or by id when
 * there is none), and within a group ordered by phase: "before" first,
 * then "after", then photos without a phase in their original order.
 */
fun orderedDetailingPhotos(attachments: List<ServiceAttachment>): List<ServiceAttachment> =
  attachments
    .filter { it.kind == "image" }
    .groupBy { photoCaption(it.name)?.second ?: it.id }
    .values
    .flatMap { group -> group.sortedBy { photoCaption(it.name)?.first ?: 2 } }

/** Words for "before" and "after", indexed by phase. */
private val photoPhases = listOf(
  listOf("до", "before", "önce", "əvvəl"),
  listOf("после", "after", "sonra"),
)

/**
 * The phase and the rest of a photo's caption.
 *
 * The leading phase word only counts when it stands alone, not when it
 * starts a longer word. What follows, without leading separators and a
 * short file extension, is the subject.
 */
private fun photoCaption(caption: String): Pair<Int, String>? {
  val name = caption.trim().lowercase()
  for ((phase, words) in photoPhases.withIndex()) {
    for (word in words) {
      if (!name.startsWith(word)) continue
      val rest = name.drop(word.length)
      // A longer word such as "дома" is not a phase word, so the next word is tried instead.
      if (rest.firstOrNull()?.isLetterOrDigit() == true) continue
      val remainder = rest.dropWhile { !it.isLetterOrDigit() }
      val dot = remainder.lastIndexOf('.')
      // A dot with at most five characters after it ends the subject: "До - капот.jpg" gives phase
      // 0 and subject "капот".
      val subject = if (dot >= 0 && remainder.length - dot <= 6) remainder.take(dot) else remainder
      return phase to subject
    }
  }
  // Captions without a phase word group by id and sort after both phases.
  return null
}
