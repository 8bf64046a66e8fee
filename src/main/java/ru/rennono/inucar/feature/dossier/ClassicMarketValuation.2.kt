/*
 * Converts market snapshot data between a JSON dossier and valuation models, and supplies chart
 * and empty-state helpers. classicMarketValue writes a snapshot object with receivedAt and value
 * keys, which is the same shape that classicMarketSnapshot reads from the dossier's marketSnapshot
 * key. The reader and the writer apply the same rules, with positive prices, non-negative counts
 * and valid months, so that a written snapshot can be read back. The private helpers turn invalid
 * or missing fields into null, so that one bad optional field never rejects the whole snapshot.
 */
package ru.rennono.inucar.feature.dossier

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.garage.MarketSnapshot
import ru.rennono.inucar.feature.garage.MarketSpread

/**
 * Fifteen or more analogs give High, five to fourteen give Medium, and anything fewer gives Low,
 * so 4 analogs give Low.
 */
internal fun sampleConfidence(count: Int): ClassicMarketConfidence =
    when {
        count >= 15 -> ClassicMarketConfidence.High
        count >= 5 -> ClassicMarketConfidence.Medium
        else -> ClassicMarketConfidence.Low
    }

/**
 * The function returns null unless the snapshot, the value, a positive average and a non-negative
 * count are all present, while missing optional fields become null.
 */
fun classicMarketSnapshot(dossier: JsonObject?): ClassicMarketValuation? {
    val snapshot = dossier?.objectAt("marketSnapshot") ?: return null
    val value = snapshot.objectAt("value") ?: return null
    val average = value.priceOf("averageRub") ?: return null
    val count = value.countOf() ?: return null
    val stated = value.textAt("statedConfidence")
    // A recognised stated level takes priority, and any other string or a missing one falls back
    // to the sample size.
    val confidence = when (stated) {
        "high" -> ClassicMarketConfidence.High
        "medium" -> ClassicMarketConfidence.Medium
        "low" -> ClassicMarketConfidence.Low
        else -> sampleConfidence(count)
    }
    // Entries without a parseable month or a positive price are dropped, and of duplicate months
    // the first is kept before the list is sorted from oldest to newest.
    val history = value.arrayAt("history").orEmpty()
        .mapNotNull { entry ->
            val item = entry as? JsonObject ?: return@mapNotNull null
            // The month comes from the UTC instant, so 2023-04-01T00:00:00Z becomes 2023-04.
            val month = item.dateOf("month")
                ?.atOffset(ZoneOffset.UTC)
                ?.let { YearMonth.from(it) }
                ?: return@mapNotNull null
            val price = item.priceOf("averageRub") ?: return@mapNotNull null
            ClassicMarketMonth(month, price, item.countOf())
        }
        .distinctBy { it.month }
        .sortedBy { it.month }
    // The observed min and max are preferred, and the estimated low and high are used only when
    // that pair is missing or invalid.
    val spread = value.boundsOf("minRub", "maxRub", exact = true)
        ?: value.boundsOf("lowRub", "highRub", exact = false)
    return ClassicMarketValuation(
        price = average,
        count = count,
        confidence = confidence,
        receivedAt = snapshot.dateOf("receivedAt"),
        asOf = value.dateOf("asOf"),
        bounds = spread,
        history = history,
    )
}

/**
 * Zero, negative and non-integer values are treated as absent.
 */
private fun JsonObject.priceOf(key: String): Long? =
    textAt(key)?.toLongOrNull()?.takeIf { it > 0 }

private fun JsonObject.countOf(): Int? =
    textAt("analogCount")?.toIntOrNull()?.takeIf { it >= 0 }

private fun JsonObject.dateOf(key: String): Instant? {
    val raw = textAt(key) ?: return null
    return runCatching { Instant.parse(raw) }.getOrNull()
}

private fun JsonObject.boundsOf(lowKey: String, highKey: String, exact: Boolean): MarketSpread? {
    val low = priceOf(lowKey) ?: return null
    val high = priceOf(highKey) ?: return null
    // Inverted bounds give null, which lets the caller fall back to the other pair.
    return MarketSpread(low = low, high = high, observedExtremes = exact).takeIf { low <= high }
}

/**
 * Each value is scaled to 0..1 relative to the minimum, so [100, 150, 200] becomes [0.0, 0.5,
 * 1.0], and an empty list returns an empty list.
 */
fun marketChartHeights(values: List<Long>): List<Double> {
    val low = values.minOrNull() ?: return emptyList()
    val high = values.maxOrNull() ?: return emptyList()
    // When every value is equal the range is zero, so each height is 0.5 and the division by zero
    // is avoided.
    if (low == high) return values.map { 0.5 }
    return values.map { (it - low).toDouble() / (high - low).toDouble() }
}

fun MarketSnapshot.classicMarketValue(): JsonObject? {
    // Without a numeric price no snapshot is written, matching the reader, which needs an average.
    val price = report.numericPrice ?: return null
    val value = buildJsonObject {
        put("averageRub", JsonPrimitive(price))
        put("analogCount", JsonPrimitive(report.analogCount))
        report.minRub?.let { put("minRub", JsonPrimitive(it)) }
        report.maxRub?.let { put("maxRub", JsonPrimitive(it)) }
        report.lowRub?.let { put("lowRub", JsonPrimitive(it)) }
        report.highRub?.let { put("highRub", JsonPrimitive(it)) }
        report.confidence?.let { put("statedConfidence", JsonPrimitive(it)) }
        checkedTime(report.asOf)?.let { put("asOf", JsonPrimitive(it.toString())) }
        put("history", JsonArray(
            report.history.orEmpty().mapNotNull { entry ->
                val month = runCatching { YearMonth.parse(entry.month) }.getOrNull()
                    ?: return@mapNotNull null
                if (entry.priceRub <= 0) return@mapNotNull null
                buildJsonObject {
                    // The month is stored as midnight UTC on its first day, so Instant.parse in
                    // dateOf recovers the same YearMonth.
                    put("month", JsonPrimitive(
                        month.atDay(1)
                            .atStartOfDay()
                            .toInstant(ZoneOffset.UTC)
                            .toString()
                    ))
                    put("averageRub", JsonPrimitive(entry.priceRub))
                    entry.analogCount?.takeIf { it >= 0 }?.let { put("analogCount", JsonPrimitive(it)) }
                }
            },
        ))
    }
    return buildJsonObject {
        // receivedAtMs is read as epoch milliseconds and written as ISO-8601 text.
        put("receivedAt", JsonPrimitive(Instant.ofEpochMilli(receivedAtMs).toString()))
        put("value", value)
    }
}

/**
 * Each status maps to a pair of string resources, with the title first and the body second.
 */
fun classicMarketEmptyCopy(state: ClassicStatus): Pair<Int, Int> =
    when (state) {
        ClassicStatus.Busy -> R.string.garage_valuation_empty_busy_title to R.string.garage_valuation_empty_busy
        ClassicStatus.Idle -> R.string.garage_valuation_empty_idle_title to R.string.garage_valuation_empty_idle
        ClassicStatus.Awaiting -> R.string.garage_valuation_empty_awaiting_title to R.string.garage_valuation_empty_awaiting
        ClassicStatus.Limit -> R.string.garage_valuation_empty_limit_title to R.string.garage_valuation_empty_limit
        ClassicStatus.Silent -> R.string.garage_valuation_empty_silent_title to R.string.garage_valuation_empty_silent
        ClassicStatus.NotCovered -> R.string.garage_valuation_empty_coverage_title to R.string.garage_valuation_empty_coverage
        ClassicStatus.Findings -> R.string.garage_valuation_empty_partial_title to R.string.garage_valuation_empty_partial
        ClassicStatus.Empty -> R.string.garage_valuation_empty_listings_title to R.string.garage_valuation_empty_listings
    }
