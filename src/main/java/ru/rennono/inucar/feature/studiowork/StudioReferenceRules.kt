/*
 * Normalizes service names into search keys and uses them to find starter services not yet added
 * and to filter services by query and group. It also computes price ranges and bar fractions,
 * cleans up typed numbers and builds order lines.
 */
package ru.rennono.inucar.feature.studiowork

import java.text.Normalizer
import java.util.Locale

private val studioNameWhitespace = Regex("[\\s\\p{Z}]+")

// Normalized form used to compare service names regardless of case, spelling variants and spacing.
fun studioServiceSearchKey(text: String) = Normalizer
    .normalize(text, Normalizer.Form.NFC)
    .lowercase(Locale.ROOT)
    .replace('ё', 'е')
    .replace('ı', 'i')
    .replace("\u0307", "")
    .replace(studioNameWhitespace, " ")
    .trim()

private fun StudioStarterService.searchNames() = buildList {
    add(name)
    addAll(aliases)
}.map(::studioServiceSearchKey)

/**
 * Keeps only the starter entries whose name and every alias match no existing service name or
 * extra name by search key.
 */
fun studioMissingServices(
    starter: List<StudioStarterService>,
    services: List<StudioService>,
    extraNames: List<String>,
): List<StudioStarterService> {
    val names = (services.map(StudioService::name) + extraNames)
        .map(::studioServiceSearchKey)
        .toSet()
    return starter.filter { item -> item.searchNames().none(names::contains) }
}

fun studioGroupedServices(
    services: List<StudioService>,
    query: String = "",
    starter: List<StudioStarterService> = emptyList(),
): List<Pair<StudioServiceGroup, List<StudioService>>> {
    val needle = studioServiceSearchKey(query)
    val filtered = if (needle.isEmpty()) {
        services
    } else {
        // Maps each normalized starter name or alias to that entry's full name set, so a service
        // spelled in one language also matches a query in another.
        val starterSearch = starter
            .flatMap { item ->
                val names = item.searchNames()
                names.map { name -> name to names }
            }
            .toMap()
        services.filter { service ->
            val name = studioServiceSearchKey(service.name)
            name.contains(needle) || starterSearch[name].orEmpty().any { alias -> alias.contains(needle) }
        }
    }
    val byGroup = filtered.groupBy { service -> service.group }
    // Walking the enum entries puts groups in declaration order and drops groups with no matching
    // services.
    return StudioServiceGroup.entries.mapNotNull { group -> byGroup[group]?.let { items -> group to items } }
}

fun studioServicePriceRange(services: List<StudioService>): LongRange? {
    // Negative prices are ignored, and the result is null when no service has a price.
    val prices = services.mapNotNull { service -> service.priceRubles?.takeIf { price -> price >= 0 } }
    val minimum = prices.minOrNull() ?: return null
    return minimum..prices.max()
}

/**
 * For example, price 50 with maximum 200 gives 0.25, while price 150 with maximum 100 is capped at
 * 1.0.
 */
fun studioServicePriceFraction(price: Long, maximum: Long) = if (maximum <= 0 || price <= 0) {
    0f
} else {
    minOf(price, maximum).toDouble().div(maximum).toFloat()
}

/**
 * For example, "00a123" with maximum 100 keeps digits "00123", trims to "123" and is capped to
 * "100". Taking 12 digits keeps the value within Long range before the cap.
 */
fun studioWorkNumber(text: String, maximum: Long): String {
    val digits = text.filter { char -> char in '0'..'9' }
    if (digits.isEmpty()) return ""
    val trimmed = digits.trimStart('0')
    if (trimmed.isEmpty()) return "0"
    return trimmed
        .take(12)
        .toLong()
        .coerceAtMost(maximum)
        .toString()
}

/**
 * Builds a one-unit line, treating a missing price as 0 and clamping it to 0..100,000,000.
 */
fun studioServiceLine(service: StudioService, id: String = studioID()) = StudioOrderLine(
    id = id,
    serviceID = service.id,
    name = service.name,
    quantity = 1,
    priceRubles = (service.priceRubles ?: 0L).coerceIn(0L, 100_000_000L),
)
