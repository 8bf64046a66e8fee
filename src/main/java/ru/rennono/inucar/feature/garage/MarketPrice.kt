package ru.rennono.inucar.feature.garage

import java.time.Year
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.apiJson

/**
 * A suffix must follow whitespace or start the string. "Volkswagen AG" matches, but a make merely
 * ending in those letters does not.
 */
private val plantSuffix =
    Regex("(?:\\s|^)(?:ag|gmbh|inc\\.?|ltd\\.?|corporation|co\\.?|llc|завод)$", RegexOption.IGNORE_CASE)

private val plantNames = setOf(
    "lada (автоваз)", "gm-автоваз (chevrolet niva)", "автотор (bmw)", "toyota мотор мануфэкчуринг рус",
    "nissan мэнуфэкчуринг рус", "haval (хавейл мотор мануфэкчуринг рус)", "ford соллерс",
    "evolute (моторинвест)", "li auto (lixiang)", "dongfeng yueda kia", "азлк «москвич»",
    "автотор", "автотор (hyundai, kia)", "ижавто", "тагаз", "соллерс", "соллерс-авто",
    "дженерал моторз авто", "volkswagen груп рус", "hyundai мотор мануфэкчуринг рус / solaris",
    "renault россия / «москвич»", "pcma rus (peugeot, citroën, mitsubishi)", "uzauto (ravon, chevrolet)",
    "belgee (geely)", "geely (lynk & co, zeekr)", "great wall motor (haval, tank, wey, ora)",
    "chery (jetour)", "chery (exeed, jetour)", "chery (chery, omoda, jaecoo)",
    "byd (byd, denza)", "saic-gm", "saic-gm-wuling", "faw-volkswagen", "dongfeng psa", "nedcar",
)

/** Название завода вместо бренда: оканчивается на ag/gmbh/inc/ltd/corporation/
 * co/llc/завод или точно совпадает с одним из [plantNames]. */
fun isGaragePlantName(make: String): Boolean {
    val trimmed = make.trim()
    // Names are compared lowercased and exactly, so plantNames entries must be lowercase.
    return plantSuffix.containsMatchIn(trimmed) || trimmed.lowercase() in plantNames
}

/** Марка и модель, если обе непусты, марка не завод и ни одна из них не VIN. */
fun marketIdentity(info: VehicleInfo): Pair<String, String>? {
    val make = (info.brand ?: "").trim()
    val model = (info.modelName ?: "").trim()
    // Both are uppercased first, so a VIN typed in lower case is rejected too.
    return (make to model).takeIf {
        make.isNotEmpty() && model.isNotEmpty() &&
            !isGaragePlantName(make) &&
            !isFullVin(make.uppercase()) &&
            !isFullVin(model.uppercase())
    }
}

/**
 * Requires a clean identity and a year in 1886..currentYear + 1; malformed
 * optional fields are omitted instead of failing.
 */
fun marketSubject(info: VehicleInfo, currentYear: Int = Year.now().value): MarketSubject? {
    val (make, model) = marketIdentity(info) ?: return null
    // With currentYear = Y, the range is 1886..Y+1, allowing next year's models.
    val safeYear = info.year?.takeIf { it in 1886..currentYear + 1 } ?: return null
    return MarketSubject(
        make,
        model,
        safeYear,
        info.mileageKm?.takeIf { it >= 0 },
        info.engineLiters?.takeIf { it.isFinite() && it > 0.0 },
        info.bodyStyleRaw?.takeIf { it.isNotBlank() && it != "unknown" },
    )
}

/** A refresh result without a price does not replace an existing snapshot. */
fun MarketSnapshot?.afterRefresh(result: MarketSnapshot?): MarketSnapshot? =
    if (result?.report?.numericPrice != null || this == null) result else this

fun marketPricePresentation(snapshot: MarketSnapshot?, offline: Boolean, failed: Boolean): MarketPricePresentation =
    when {
        snapshot?.report?.numericPrice != null -> MarketPricePresentation.Price
        snapshot != null -> MarketPricePresentation.Empty
        offline -> MarketPricePresentation.Offline
        failed -> MarketPricePresentation.Error
        else -> MarketPricePresentation.Loading
    }

/** The snapshot only if its report carries a price. */
fun MarketSnapshot?.pricedSnapshot(): MarketSnapshot? =
    this?.takeIf { it.report.numericPrice != null }

/** Decodes a job and requires the expected id and a known status. */
fun decodeMarketJob(raw: String, expected: String): MarketJob {
    val job = apiJson.decodeFromString(MarketJob.serializer(), raw)
    // require throws IllegalArgumentException on an id mismatch or an unknown status. Decoding
    // errors propagate.
    require(job.id.equals(expected, ignoreCase = true))
    require(job.status in setOf("queued", "running", "ready", "failed"))
    return job
}

/** Model years suggested by the first six VIN characters. */
fun suggestedMarketYears(rawVin: String): IntRange? {
    val vin = normalizeOwnerVin(rawVin)
    // Returns null for anything that is not a full VIN after normalization.
    if (!isFullVin(vin)) return null
    return when (vin.take(6)) {
        "WDB163" -> 1997..2005
        "WDB203" -> 2000..2008
        "WDC164" -> 2005..2012
        "WDC166" -> 2011..2019
        "WDD204" -> 2007..2015
        "WDD212" -> 2009..2016
        "W1K213", "WDD213" -> 2016..2023
        else -> null
    }
}

/**
 * The market estimate's confidence, "high", "medium" or "low": the report's own value when it is one
 * of these, else by the analog count (15 or more high, 5 to 14 medium, fewer low, the same thresholds
 * as the dossier valuation); null without a stated value or analogs.
 */
fun marketSampleConfidence(confidence: String?, analogCount: Int): String? =
    confidence?.lowercase()?.takeIf { it in setOf("high", "medium", "low") } ?: when {
        analogCount >= 15 -> "high"
        analogCount >= 5 -> "medium"
        analogCount > 0 -> "low"
        else -> null
    }
