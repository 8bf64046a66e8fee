/*
 * Builds the vehicle passport card from three sources: the dossier JSON, the car profile and the
 * VIN decode. passportFacts reads entries from the dossier sections through factValue and number,
 * normalises text with known, and maps free text to string resources through the firstMatch label
 * tables, falling back to profile or decode values when the dossier has nothing usable.
 * VehiclePassportCard first decides whether the dossier belongs to the profile's car, then decodes
 * the VIN and asks the WMI reference whether the VIN encodes a model year. It turns the resulting
 * PassportFacts into localised label and value rows and lays them out. Priority comes from list
 * order throughout: section kind, label, then table entry, and the first match wins.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.handbook.HandbookData
import ru.rennono.inucar.feature.handbook.HandbookReferenceStore
import ru.rennono.inucar.feature.handbook.VinDecoder
import ru.rennono.inucar.feature.handbook.WmiReference
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The order sets the priority: factValue searches sections in this order, and hasVpicModel looks
 * only at the first one, the identity section, so identity must stay first.
 */
private val passportSections = listOf("identity", "ownership", "insurance", "inspections", "restrictions")

/** Собирает факты паспорта из досье, профиля машины и декода VIN. */
internal fun passportFacts(
    info: VehicleInfo?,
    dossier: JsonObject?,
    decoded: VinDecoder.Result? = null,
    encodesModelYear: Boolean = true,
): PassportFacts {
    // Items in "sections" that are not objects are dropped, and a missing dossier gives an empty
    // list, so every fact then falls back to the profile or the decode.
    val sections = (dossier?.get("sections") as? JsonArray)
        ?.mapNotNull { it as? JsonObject }.orEmpty()
    // There is one entries list per kind, in passportSections order, and an empty list when that
    // kind is absent; if several sections share a kind, only the first is read.
    val statedModel = passportSections.map { kind ->
        sections.firstOrNull { it.textAt("kind") == kind }
            ?.get("entries")?.let { it as? JsonArray }
            ?.mapNotNull { it as? JsonObject }.orEmpty()
    }
    // Есть ли в разделе идентификации модель из NHTSA vPIC.
    val hasVpicModel = statedModel.first().any {
        it.textAt("label") == "Модель" &&
            it.objectAt("provenance").textAt("sourceId") == "nhtsa-vpic"
    }
    val yearLabels = setOf("Модельный год", "Год выпуска", "Год автомобиля")
    // Year candidates come from every section in order. The first four-digit run in the value is
    // taken if it lies in 1900..2100, so "2019 (по VIN)" gives 2019. A non-null detail marks the
    // year as ambiguous, and a source of vin-decode marks it as decoded.
    val stated = statedModel.flatten().mapNotNull { entry ->
        if (entry.textAt("label") in yearLabels) {
            val source = entry.objectAt("provenance").textAt("sourceId")
            // Годы из декода VIN и из NHTSA vPIC без модели учитываются, только если VIN кодирует год модели.
            if (encodesModelYear ||
                source != "vin-decode" && (source != "nhtsa-vpic" || hasVpicModel)
            ) {
                Regex("[0-9]{4}").find(entry.textAt("value").orEmpty())?.value?.toIntOrNull()
                    ?.takeIf { it in 1900..2100 }
                    ?.let { StatedYear(it, entry.textAt("detail") != null, source == "vin-decode") }
            } else {
                null
            }
        } else {
            null
        }
    }
    // The preference order is the first year that is neither ambiguous nor decoded, then the first
    // unambiguous one, and on the next line, if neither exists, the first candidate of any kind.
    val year = stated.firstOrNull { !it.ambiguous && !it.decoded }
        ?: stated.firstOrNull { !it.ambiguous }
    val yearValue = year?.value ?: stated.firstOrNull()?.value
    // Правдоподобный год из профиля важнее года из досье.
    val infoYear = info?.year?.takeIf { it in 1900..2100 }
    // If the profile says 2018 and the dossier says 2019, the card shows 2018.
    val modelYear = infoYear ?: yearValue
    // Альтернативный год только если нет ни года профиля, ни однозначного года в досье.
    val alternativeYear = decoded?.alternativeModelYear
        ?.takeIf { infoYear == null && year == null && decoded.modelYear == yearValue }
    // The gearbox is resolved before the result is built because the gears filter below depends on
    // it.
    val gearbox = gearLabels.firstMatch(
        factValue(statedModel, "Коробка", "Коробка передач", "КПП"))
    // For volume, "1598 см³" gives 1598, which is at least 100 and becomes 1.598, then rounds to
    // 1.6, while "2.0" stays 2.0. A result outside 0.1..15 falls back to the profile's
    // engineLiters. Turbo is true only when the boost value equals «Турбо», ignoring case.
    return PassportFacts(
        year = modelYear,
        alternativeYear = alternativeYear,
        body = bodyLabels.firstMatch(factValue(statedModel, "Тип кузова", "Кузов"))
            ?: bodyLabels.firstMatch(info?.bodyStyleRaw),
        volume = number(factValue(statedModel, "Двигатель", "Объём двигателя", "Объем двигателя"))
            // Значения от 100 считаются кубическими сантиметрами.
            ?.let { if (it >= 100.0) it / 1000 else it }
            ?.takeIf { it > 0.1 && it < 15.0 }?.let { (it * 10).roundToInt() / 10.0 }
            ?: info?.engineLiters?.takeIf { it > 0.1 && it < 15.0 },
        turbo = factValue(statedModel, "Наддув").equals("Турбо", ignoreCase = true),
        fuel = fuelLabels.firstMatch(
            factValue(statedModel, "Топливо", "Тип топлива", "Тип двигателя")),
        power = number(factValue(statedModel, "Мощность, л.с.", "Мощность, л. с.",
            "Мощность двигателя", "Мощность"))?.roundToInt()?.takeIf { it in 10..2500 },
        gearbox = gearbox,
        // Без типа КПП и у вариатора число ступеней не показывается.
        gears = number(factValue(statedModel, "Ступеней"))?.roundToInt()
            ?.takeIf { it in 1..12 && gearbox != null && gearbox != R.string.papers_gear_cvt },
        color = factValue(statedModel, "Цвет") ?: info?.colorName.known(),
        plant = factValue(statedModel, "Завод") ?: decoded?.plant?.known(),
    )
}

/**
 * Sections form the outer loop and labels the inner one, so any label found in an earlier section
 * beats a better label in a later section. Placeholder values are skipped, and the next label is
 * tried.
 */
private fun factValue(sections: List<List<JsonObject>>, vararg labels: String): String? =
    sections.firstNotNullOfOrNull { entries ->
        labels.firstNotNullOfOrNull { label ->
            entries.firstOrNull { it.textAt("label") == label }.textAt("value").known()
        }
    }

/** Первое число в строке; запятая считается десятичным разделителем. */
private fun number(raw: String?): Double? =
    raw?.let { Regex("[0-9]+(?:[.,][0-9]+)?").find(it)?.value }?.replace(',', '.')
        ?.toDoubleOrNull()?.takeIf { it < 100_000 }

/**
 * Значение без пробелов по краям, если оно содержательное: пустые строки и
 * заглушки вроде «—» или «unknown» дают null.
 */
private fun String?.known(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() && it.lowercase() !in setOf("—", "-", "unknown", "неизвестно", "нет данных", "не определён") }

/** Первый ярлык, чья подстрока есть в значении; понимает английские и русские названия. */
private fun List<Pair<Int, List<String>>>.firstMatch(raw: String?): Int? {
    // Null, blank and placeholder input yields null; lowercasing makes the substring match
    // case-insensitive.
    val value = raw.known()?.lowercase() ?: return null
    // For example, "Sport Utility Vehicle (SUV)" lowercased contains "sport utility vehicle", so
    // it maps to the SUV label; the table order decides when several needles would match.
    return firstOrNull { (_, needles) -> needles.any { value.contains(it) } }?.first
}

/**
 * Crossover and pickup are listed before SUV, so "crossover suv" gives crossover and "sport
 * utility truck" gives pickup.
 */
private val bodyLabels = listOf(
    R.string.papers_body_crossover to listOf("crossover", "кроссовер"),
    R.string.papers_body_pickup to listOf("sport utility truck", "pickup", "пикап"),
    R.string.papers_body_suv to listOf("sport utility vehicle", "suv", "внедорожник"),
    R.string.papers_body_sedan to listOf("sedan", "седан"),
    R.string.papers_body_hatchback to listOf("hatchback", "хэтчбек", "хетчбек"),
    R.string.papers_body_wagon to listOf("wagon", "универсал"),
    R.string.papers_body_coupe to listOf("coupe", "купе"),
    R.string.papers_body_convertible to listOf("convertible", "roadster", "кабриолет"),
    R.string.papers_body_van to listOf("van", "минивэн", "фургон"),
)

/**
 * Because gasoline comes first, "gasoline hybrid" maps to gasoline. Stems such as "дизел" and
 * "электр" match inflected Russian forms.
 */
private val fuelLabels = listOf(
    R.string.papers_fuel_gasoline to listOf("gasoline", "бензин"),
    R.string.papers_fuel_diesel to listOf("diesel", "дизел"),
    R.string.papers_fuel_gas to listOf("natural gas", "propane", "газ"),
    R.string.papers_fuel_hybrid to listOf("hybrid", "гибрид"),
    R.string.papers_fuel_electric to listOf("electric", "электр"),
)

/** Побеждает первое совпадение, поэтому вариатор и робот проверяются раньше автомата. */
private val gearLabels = listOf(
    R.string.papers_gear_cvt to listOf("continuously variable", "cvt", "вариатор"),
    R.string.papers_gear_robot to listOf("dual-clutch", "dct", "automated manual", "робот"),
    R.string.papers_gear_auto to listOf("automatic", "автомат"),
    R.string.papers_gear_manual to listOf("manual", "механ"),
)

/**
 * This composable shows the passport facts as rows, or a placeholder message when no fact
 * survives.
 */
@Composable
fun VehiclePassportCard(book: PapersBook) {
    val context = LocalContext.current
    val info = book.vehicle?.info
    val language = currentAppLanguage()

    // Досье показывается, если профиля нет или VIN профиля совпадает с VIN досье по ключу владельца.
    val profileVin = info?.vin?.takeIf { it.isNotBlank() }
    // This VIN is read from the dossier itself, not from the profile.
    val folderVin = book.dossier?.textAt("vin")
    // Without a profile the dossier's own VIN is used; with a profile only the profile VIN counts,
    // and a blank profile VIN becomes null.
    val snapshotVin = if (info == null) folderVin else profileVin
    // When a profile exists, the dossier is discarded if the profile has no VIN or if the
    // ownerNumberKey values of the two VINs differ.
    val dossier = book.dossier?.takeUnless {
        info != null && (
            snapshotVin == null ||
                ownerNumberKey(snapshotVin) != ownerNumberKey(folderVin.orEmpty())
        )
    }
    // Год модели из VIN учитывается, если справочник WMI не утверждает обратного.
    val facts = remember(info, dossier, context) {
        // Without a VIN nothing is decoded, and the model year counts as encoded by default.
        if (snapshotVin == null) return@remember passportFacts(info, dossier)
        val decoded = VinDecoder.decode(context, snapshotVin)
        // The manufacturer is looked up by the first three characters of the normalised VIN.
        // encodesYear is false only when the reference explicitly says so; a missing reference or
        // manufacturer gives true.
        val encodesYear = WmiReference(
            HandbookReferenceStore.shared(context)
                .current("wmi-v1")
                ?.let(HandbookData::wmi)
        )
            .manufacturer(decoded.normalized.take(3))
            ?.encodesModelYear != false
        passportFacts(info, dossier, decoded, encodesYear)
    }
    // When an alternative year is present, both years are formatted through one resource;
    // otherwise the plain number is shown.
    val yearDisplay =
        facts.year?.let { year -> facts.alternativeYear?.let { alt -> stringResource(R.string.papers_passport_alt_year, year, alt) } ?: year.toString() }
    val body = facts.body?.let { stringResource(it) }
    val volumeWithTurbo = facts.volume?.let { volume ->
        stringResource(
            if (facts.turbo) R.string.papers_passport_turbo else R.string.papers_passport_volume,
            language.decimal(BigDecimal.valueOf(volume), 1)
        )
    }
    val fuel = facts.fuel?.let { stringResource(it) }
    // When both parts exist they are combined. Fuel alone is capitalised because it then stands as
    // the whole value.
    val engine = if (volumeWithTurbo != null && fuel != null) {
        stringResource(R.string.papers_passport_volume_and_fuel, volumeWithTurbo, fuel)
    } else {
        volumeWithTurbo ?: fuel?.let { language.firstCapital(it) }
    }
    val power = facts.power?.let { stringResource(R.string.papers_passport_hp, it) }
    // The gear count is added only when the gearbox is known, and passportFacts has already
    // dropped it for CVT.
    val gearbox = facts.gearbox?.let { gearboxNameId ->
        val gearboxName = stringResource(gearboxNameId)
        facts.gears?.let { gears ->
            stringResource(
                R.string.papers_passport_gears,
                gearboxName,
                pluralStringResource(R.plurals.papers_gears, gears, gears)
            )
        } ?: gearboxName
    }
    // The row order here is the display order. Null facts are removed, so no empty row is drawn.
    val rows = listOf(
        R.string.papers_passport_plant to facts.plant,
        R.string.papers_passport_year to yearDisplay,
        R.string.papers_passport_body to body,
        R.string.papers_passport_engine to engine,
        R.string.papers_passport_power to power,
        R.string.papers_passport_gearbox to gearbox,
        R.string.papers_passport_color to facts.color,
    ).mapNotNull { (labelRes, value) ->
        value?.let { labelRes to it }
    }
    PaperCard {
        PaperSection(R.string.papers_passport)
        // The empty-state text depends on whether a VIN exists, telling apart "no facts found"
        // from "no VIN to look up".
        if (rows.isEmpty()) {
            Text(stringResource(
                if (!snapshotVin.isNullOrBlank()) R.string.papers_passport_no_facts
                else R.string.papers_passport_without_vin
            ))
        }
        // A divider goes between rows, never before the first.
        rows.forEachIndexed { index, (labelRes, value) ->
            if (index > 0) HorizontalDivider(color = InUCarPalette.separator)
            // При крупном шрифте подпись и значение идут друг под другом.
            if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) {
                // The label sits above the value so that long text at large scale is not squeezed
                // into half the width.
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    Text(stringResource(labelRes), color = InUCarPalette.secondaryText, style = InUCarType.support)
                    Text(value, style = InUCarType.dataMedium)
                }
            } else {
                // Equal weights give the label and the value half the width each, with the value
                // aligned to the end.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                ) {
                    Text(
                        stringResource(labelRes),
                        Modifier.weight(1f),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support,
                    )
                    Text(
                        value,
                        Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        style = InUCarType.dataMedium,
                    )
                }
            }
        }
    }
}
