/*
 * Builds the service-supplies offer shown for a vehicle from its candidate supply packages.
 * supplyOfferDetails ranks the packages, picks the best one, and turns it into an offer type and a
 * list of string resources. matchesEngine then decides whether that package clearly fits the given
 * engine volume, comparing oil grades and part codes across packages. The remaining functions
 * extract plain text and catalog names from a source string.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import java.net.URI
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.rennono.inucar.R

/**
 * The five kinds a package needs for missingParts to be empty, which is required for a Complete
 * offer.
 */
private val baselineParts = listOf(
    SupplyPartKind.OilFilter,
    SupplyPartKind.AirFilter,
    SupplyPartKind.CabinFilter,
    SupplyPartKind.FrontPads,
    SupplyPartKind.RearPads
)

/**
 * Drives both the filter summary (spark plugs excluded) and the part-code agreement check in
 * matchesEngine.
 */
private val engineParts = listOf(
    SupplyPartKind.OilFilter,
    SupplyPartKind.AirFilter,
    SupplyPartKind.FuelFilter,
    SupplyPartKind.SparkPlug
)

/**
 * Only parts with content and a non-null kind count, and repeated kinds collapse, so two oil
 * filters add one to the score.
 */
fun VehicleSupplies.partKinds(): Set<SupplyPartKind> =
    parts.filter { it.hasContent }.mapNotNull { it.kind }.toSet()

/**
 * Subtracting a set from the list keeps the baseline order in the result.
 */
fun VehicleSupplies.missingParts(): List<SupplyPartKind> =
    baselineParts - partKinds()

/**
 * A fluid is reported missing when it is null or has no content; transmission oil is never checked
 * here.
 */
fun VehicleSupplies.missingFluids(): List<Int> =
    listOfNotNull(
        R.string.service_engine_oil.takeUnless { oil?.hasContent == true },
        R.string.service_brake_fluid.takeUnless { brakeFluid?.hasContent == true },
        R.string.service_coolant.takeUnless { coolant?.hasContent == true }
    )

@StringRes
fun SupplyPartKind.titleResource(): Int =
    when (this) {
        SupplyPartKind.OilFilter -> R.string.service_oil_filter
        SupplyPartKind.AirFilter -> R.string.service_air_filter
        SupplyPartKind.CabinFilter -> R.string.service_cabin_filter
        SupplyPartKind.FuelFilter -> R.string.service_fuel_filter
        SupplyPartKind.FrontPads -> R.string.service_front_pads
        SupplyPartKind.RearPads -> R.string.service_rear_pads
        SupplyPartKind.SparkPlug -> R.string.service_spark_plugs
    }

/** Составляет предложение из проверяемых пакетов данных. */
fun suppliesOffer(rows: List<VehicleSupplies>): SuppliesOffer =
    supplyOfferDetails(rows, null).type

/** Возвращает тип предложения, список его составляющих и признак совпадения двигателя. */
fun supplyOfferDetails(
    rows: List<VehicleSupplies>,
    engineLiters: Double?
): SupplyOfferDetails {
    // Score is part kinds plus filled fluids, e.g. 3 kinds with oil and coolant scores 5; the sort
    // is stable, so ties keep supplyPackages order.
    val packages = supplyPackages(rows)
        .sortedByDescending {
            it.partKinds().size +
                listOf(it.oil, it.transmissionOil, it.brakeFluid, it.coolant)
                    .count { fluid -> fluid?.hasContent == true }
        }
    // Exact means engine oil plus all five baseline parts, taking the highest-scoring such
    // package.
    val exact = packages.firstOrNull { it.oil?.hasContent == true && it.missingParts().isEmpty() }
    val partial = packages.firstOrNull { it.partKinds().isNotEmpty() }
    // With no packages at all, the offer stays Collecting.
    val best = exact ?: partial ?: packages.firstOrNull()
        ?: return SupplyOfferDetails(SuppliesOffer.Collecting)
    // Type follows which candidate won: complete, parts only, or fluids with or without engine
    // oil.
    val type = when {
        exact != null -> SuppliesOffer.Complete
        partial != null -> SuppliesOffer.Numbers
        best.oil?.hasContent == true -> SuppliesOffer.Fluids
        else -> SuppliesOffer.FluidsWithoutOil
    }
    val partKinds = best.partKinds()
    // Filters come out in the order oil, air, fuel, cabin.
    val filters = (engineParts + SupplyPartKind.CabinFilter)
        .filter { it != SupplyPartKind.SparkPlug && it in partKinds }
    // A package without parts is described by its filled fluids instead.
    val details = if (partKinds.isEmpty()) {
        listOfNotNull(
            best.oil?.takeIf { it.hasContent }?.let { R.string.service_engine_oil },
            best.transmissionOil?.takeIf { it.hasContent }?.let { R.string.service_transmission_oil },
            best.brakeFluid?.takeIf { it.hasContent }?.let { R.string.service_brake_fluid },
            R.string.service_coolant.takeIf { best.coolant?.hasContent == true }
        )
    } else buildList {
        if (best.oil?.hasContent == true) add(R.string.service_offer_oil)
        // One filter is named by its own title and several are summarised, e.g. only an oil filter
        // with front pads gives the oil filter title, then pads.
        if (filters.size == 1) add(filters.single().titleResource())
        if (filters.size > 1) add(R.string.service_offer_filters)
        if (SupplyPartKind.FrontPads in partKinds || SupplyPartKind.RearPads in partKinds) {
            add(R.string.service_offer_pads)
        }
        if (SupplyPartKind.SparkPlug in partKinds) {
            add(R.string.service_offer_spark_plugs)
        }
    }
    return SupplyOfferDetails(
        type = type,
        names = details,
        fitsEngine = best.matchesEngine(packages, engineLiters)
    )
}

/** Проверяет, что пакет однозначно подходит к указанному объёму двигателя. */
private fun VehicleSupplies.matchesEngine(
    packages: List<VehicleSupplies>,
    engineLiters: Double?
): Boolean {
    val volumes = engineVolumes(engine.orEmpty())
    // Without a usable volume, a fit is claimed only for a sole package whose engine text is
    // blank.
    if (engineLiters == null || !engineLiters.isFinite() || engineLiters <= 0 || volumes.isEmpty()) {
        return packages.size == 1 && engine.orEmpty().isBlank()
    }
    // Rounds to one decimal, e.g. 1.58 becomes 1.6; the 0.051 tolerance absorbs floating-point
    // error in that comparison.
    val current = ((engineLiters * 10).roundToInt() / 10.0)
    fun matches(volumes: List<Double>) =
        volumes.any { abs(it - current) < 0.051 }
    if (!matches(volumes)) return false
    // Packages whose engine text has no volumes stay in the comparison as possibly matching.
    val comparable = packages.filter {
        val values = engineVolumes(it.engine.orEmpty())
        values.isEmpty() || matches(values)
    }
    val fluids = comparable.mapNotNull { row ->
        row.oil?.takeIf { it.hasContent }?.let { it.grade to it.approval }
    }.toSet()
    // Two different grade and approval pairs among comparable packages make the fit ambiguous.
    if (fluids.size > 1) return false
    // Each engine part must share at least one code with the best package, unless either side
    // lists none.
    return comparable.all { row ->
        engineParts.all { kind ->
            val expected = partCodes(kind)
            val actual = row.partCodes(kind)
            expected.isEmpty() || actual.isEmpty() || expected.any(actual::contains)
        }
    }
}

/**
 * Codes are compared uppercased with only letters and digits kept, e.g. "ab-12 3" becomes "AB123";
 * a null code gives an empty entry.
 */
private fun VehicleSupplies.partCodes(kind: SupplyPartKind): Set<String> =
    parts.filter { it.kind == kind && it.hasContent }
        .map { part -> (part.code ?: "").uppercase().filter(Char::isLetterOrDigit) }
        .toSet()

private val sourceWords = Regex("")
private fun String.isSupplyLink() = "http://" in this || "https://" in this

/** Возвращает текст источника без ссылок. */
fun supplySourceText(source: String): String =
    source.split(sourceWords)
        .filterNot { it.isSupplyLink() }
        .joinToString(" ")
        .trim(*charArrayOf())

/** Возвращает текст источника вместе с названиями каталогов из ссылок. */
fun supplyCatalogs(source: String): String {
    // The first entry in declaration order whose key occurs in the lowercased host supplies the
    // display name.
    val known = mapOf(
        "mann-filter" to "MANN-FILTER",
        "bigfilter" to "BIG FILTER",
        "brembo" to "Brembo",
        "filtron" to "FILTRON",
        "" to "",
        "sakurafilter" to "Sakura",
        "" to "",
        "mahle" to "MAHLE",
        "denso" to "DENSO",
        "bosch" to "Bosch",
        "wixfilters" to "",
        "brisk" to "BRISK",
        "" to ""
    )
    // Tokens that fail URI parsing or have no host are dropped.
    val sites = source.split(sourceWords)
        .filter(String::isSupplyLink)
        .mapNotNull { runCatching { URI(it.trim(*charArrayOf())).host }.getOrNull() }
        .mapNotNull { host ->
            val value = host.lowercase()
            known.entries.firstOrNull { value.contains(it.key) }?.value
                ?: value.removePrefix("")
        }
        .distinct()
    val text = supplySourceText(source)
    // With no remaining text, only the catalog names are listed, separated by commas.
    return if (text.isEmpty()) sites.joinToString(", ")
    else (listOf(text) + sites).joinToString("")
}
