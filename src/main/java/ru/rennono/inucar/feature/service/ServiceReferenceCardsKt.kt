/*
 * Draws Compose cards of vehicle service reference data: fluids and part numbers for each engine
 * variant, and the maintenance schedule. SuppliesCard keeps only variants that have data. It then
 * shows an empty state or a hint, a single variant directly, or a list of variants in which at
 * most one is open, tracked by a saveable index. Reference strings pass through the
 * ServiceContentText built by rememberServiceContentText. For a non-Russian language that object
 * loads a translation map from an asset on the IO dispatcher and caches it per language in
 * translationsByLanguage. Secondary lines all go through ServiceNote, and dates go through
 * serviceReferenceDate.
 */
package ru.rennono.inucar.feature.service

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.AssetManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Process-wide cache shared by every composition: it is written from IO-dispatcher coroutines and
 * read during composition, hence the concurrent map. A Russian entry is never stored. A failed
 * load stores an empty map, so that language's asset is not read again while the process lives.
 */
internal val translationsByLanguage = ConcurrentHashMap<AppLanguage, Map<String, String>>()

/** Только варианты, в которых есть хоть какие-то данные. */
fun supplyPackages(rows: List<VehicleSupplies>): List<VehicleSupplies> =
    rows.filter(VehicleSupplies::hasContent)

/** Строка «марка · модель · год» без пустых частей. */
fun serviceSuppliesVehicleTitle(brand: String?, model: String?, year: Int?): String =
    listOfNotNull(brand?.trim(), model?.trim(), year?.toString())
        .filter(String::isNotEmpty)
        .joinToString(" · ")

/**
 * Picks one of three layouts from the filtered packages: an empty or hint state, one variant shown
 * without a selector, or a button per variant with the open one's details directly under its
 * button.
 */
@Composable
fun SuppliesCard(
    variants: List<VehicleSupplies>,
    vehicleTitle: String? = null,
    hintTitle: String? = null,
    onUseHint: (() -> Unit)? = null,
    hintEnabled: Boolean = true,
) {
    val packages = supplyPackages(variants)
    // Indexes the filtered packages, not the raw variants, and -1 means every variant is closed.
    // Keying on variants resets it to 0 for a new list, so the first variant starts open.
    var provenVariantIndex by rememberSaveable(variants) { mutableIntStateOf(0) }
    val language = currentServiceLanguage()
    val content = rememberServiceContentText()
    val haptics = LocalHapticFeedback.current
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(
                    stringResource(R.string.service_supplies).uppercase(language.formatLocale),
                    color = InUCarPalette.gold,
                    style = InUCarType.stamp,
                )
                // A null or blank vehicleTitle falls back to the generic "this car" string.
                Text(
                    vehicleTitle.takeUnless(String?::isNullOrBlank) ?: stringResource(R.string.service_supply_this_car),
                    modifier = Modifier.semantics { heading() },
                    style = InUCarType.heading,
                )
            }
            if (packages.isEmpty()) {
                // The hint path needs both hintTitle and onUseHint; if either is missing, the
                // plain empty state is shown instead.
                if (hintTitle == null || onUseHint == null) {
                    InUCarState(
                        kind = InUCarStateKind.Empty,
                        title = stringResource(R.string.service_supply_empty_car),
                        message = stringResource(R.string.service_supply_empty_car_body),
                    )
                } else {
                    // Для этой машины данных нет, но есть подсказка, которую можно применить.
                    InUCarState(
                        kind = InUCarStateKind.Empty,
                        title = stringResource(R.string.service_supply_hint_title),
                        message = stringResource(R.string.service_supply_hint_body, hintTitle),
                    )
                    InUCarButton(
                        stringResource(R.string.service_hub_use_hint, hintTitle),
                        onUseHint,
                        style = InUCarButtonStyle.Secondary,
                        enabled = hintEnabled,
                    )
                }
                // Leaves the card's content lambda early, so no variant selector or note is drawn
                // under the empty state.
                return@InUCarCard
            }
            // With exactly one package there is nothing to choose, so its details are shown
            // without a selector button.
            if (packages.size == 1) {
                VariantSupplies(packages.single(), language, content)
                return@InUCarCard
            }
            ServiceNote(stringResource(R.string.service_supply_find_engine), TextAlign.Start)
            packages.forEachIndexed { index, supplies ->
                val expanded = index == provenVariantIndex
                val engineName = supplies.engine.orEmpty().trim()
                // The label uses the engine name when it is non-blank after trimming; otherwise it
                // uses the 1-based position, so index 0 passes 1.
                val buttonLabel =
                    if (engineName.isEmpty()) {
                        stringResource(R.string.service_supply_variant_number, index + 1)
                    } else {
                        stringResource(R.string.service_supply_variant_engine, engineName)
                    }
                InUCarButton(
                    buttonLabel,
                    {
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        // Tapping the open variant collapses it and tapping another moves the
                        // selection. For example, with 2 open, tapping 2 gives -1 and tapping 0
                        // gives 0.
                        provenVariantIndex = toggleSupplyPackage(provenVariantIndex, index)
                    },
                    modifier = Modifier.fillMaxWidth().semantics { selected = expanded },
                    style = InUCarButtonStyle.Text,
                )
                // Only the selected variant composes its details, placed right after its own
                // button.
                if (expanded) VariantSupplies(supplies, language, content)
            }
        }
    }
}

/**
 * Rows appear in a fixed order: four fluids, part numbers, the coverage gap, then the source line
 * and the catalog line.
 */
@Composable
private fun VariantSupplies(
    supplies: VehicleSupplies,
    language: AppLanguage,
    content: ServiceContentText,
) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        FluidValue(R.string.service_engine_oil, supplies.oil, language, content)
        FluidValue(R.string.service_transmission_oil, supplies.transmissionOil, language, content)
        FluidValue(R.string.service_brake_fluid, supplies.brakeFluid, language, content)
        FluidValue(R.string.service_coolant, supplies.coolant, language, content)
        if (supplies.parts.any(SupplyPart::hasContent)) {
            // The heading appears only if at least one part will actually render content.
            ServiceHeading(R.string.service_part_numbers)
        }
        supplies.parts.forEach { part ->
            val kind = part.kind ?: return@forEach
            if (part.hasContent) PartValue(kind, part, content)
        }
        SupplyCoverageGap(supplies, content)
        val catalogs = supplyCatalogs(supplies.partsSource.orEmpty())
        // Если известны только каталоги деталей, источник называет строка каталогов ниже.
        if (catalogs.isBlank() || listOf(supplies.oil, supplies.transmissionOil, supplies.brakeFluid, supplies.coolant).any { it?.hasContent == true }) {
            // The source line is shown when catalogs are blank or any fluid has content. For
            // example, with catalogs present and oil filled, both the source line and the catalog
            // line appear; with catalogs present and no fluid, only the catalog line appears.
            Provenance(
                supplySourceText(supplies.source.orEmpty()).let(content::display),
                supplies.checkedOn,
                language,
            )
        }
        if (catalogs.isNotBlank()) {
            ServiceNote(
                listOfNotNull(
                    stringResource(R.string.service_supply_catalogs, content.display(catalogs)),
                    supplies.partsCheckedOn?.takeIf(String::isNotBlank)?.let {
                        // A blank partsCheckedOn is dropped by listOfNotNull, so the note holds
                        // only the catalog text with no trailing separator.
                        stringResource(R.string.service_supply_checked, serviceReferenceDate(it, language))
                    },
                ).joinToString(" · "),
                TextAlign.Start,
            )
        }
    }
}

/**
 * Lists fluids and parts reported missing, plus the limitation text, under an "unconfirmed"
 * heading. It draws nothing, not even the divider, when all three are empty.
 */
@Composable
private fun SupplyCoverageGap(
    supplies: VehicleSupplies,
    content: ServiceContentText,
) {
    val missingFluids = supplies.missingFluids().map { stringResource(it) }
    val missingParts = supplies.missingParts().map { stringResource(it.titleResource()) }
    // Strips spaces, dots and newlines from both ends so that the single period added below is not
    // doubled. For example, "No filters.\n" becomes "No filters" and then "No filters.".
    val renderedLimitation = content.display(supplies.partsLimitation.orEmpty()).trim { it == ' ' || it == '.' || it == '\n' }
    if (missingFluids.isEmpty() && missingParts.isEmpty() && renderedLimitation.isEmpty()) return

    HorizontalDivider()
    ServiceHeading(R.string.service_supply_unconfirmed)
    val missing =
        listOfNotNull(
            missingFluids.takeIf(List<String>::isNotEmpty)?.joinToString(", ")?.let {
                stringResource(R.string.service_supply_missing_fluids, it)
            },
            missingParts.takeIf(List<String>::isNotEmpty)?.joinToString(", ")?.let {
                stringResource(R.string.service_supply_missing_parts, it)
            },
        )
    // The note reads in this order: limitation sentence, fixed policy text, then the missing
    // fluids and missing parts groups joined by "; ".
    ServiceNote(
        listOfNotNull(
            renderedLimitation.takeIf(String::isNotEmpty)?.let { "$it." },
            stringResource(R.string.service_supply_unconfirmed_policy),
            missing.takeIf(List<String>::isNotEmpty)?.joinToString("; ")?.let {
                stringResource(R.string.service_supply_missing, it)
            },
        ).joinToString(" "),
        TextAlign.Start,
    )
}

@Composable
private fun FluidValue(
    title: Int,
    fluid: SupplyFluid?,
    language: AppLanguage,
    content: ServiceContentText,
) {
    // A null fluid, or one without content, draws nothing; the smart cast after this check is what
    // lets the fields below be read without null checks.
    if (fluid?.hasContent != true) return
    // The value joins grade and approval while skipping blanks; the detail joins fill volume and
    // interval. The note goes through content.original, while the interval goes through
    // content.display.
    ServiceValue(
        title = stringResource(title),
        value =
            listOfNotNull(
                fluid.grade,
                fluid.approval,
            ).filter(String::isNotBlank).joinToString(" · "),
        detail =
            listOfNotNull(
                fluid.volumeLiters?.let { stringResource(R.string.service_fill_volume, it.serviceAmount(language)) },
                fluid.interval?.takeIf(String::isNotBlank)?.let { stringResource(R.string.service_replace_after, content.display(it)) },
            ).joinToString(" · "),
        note = fluid.note?.let(content::original),
    )
}

/**
 * Shows a part number as a button that copies the bare code to the clipboard, using the part title
 * as the clip label, then confirms with haptics and a toast.
 */
@Composable
private fun PartValue(
    kind: SupplyPartKind,
    part: SupplyPart,
    content: ServiceContentText,
) {
    val title = stringResource(kind.titleResource())
    val code = part.code.orEmpty()
    val context = LocalContext.current
    // Spells the code one character per token for the accessibility label. For example, "AB12"
    // becomes "A B 1 2", so it is read out character by character.
    val copyLabel = stringResource(R.string.service_copy_part, code.toList().joinToString(" "))
    val haptics = LocalHapticFeedback.current
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(title, style = InUCarType.heading)
        TextButton(
            onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(title, code))
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                Toast.makeText(context, R.string.service_part_copied, Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.semantics { contentDescription = copyLabel },
        ) {
            Text(code)
        }
        // Quantity is shown whenever it is non-null, including zero.
        part.quantity?.let { ServiceNote(stringResource(R.string.service_pieces, it)) }
        part.interval?.takeIf(String::isNotBlank)?.let {
            ServiceNote(stringResource(R.string.service_replace_after, content.display(it)))
        }
        part.note?.takeIf(String::isNotBlank)?.let { ServiceNote(content.display(it)) }
    }
}

/**
 * Title and value are always drawn; detail and note are each added only when non-blank.
 */
@Composable
private fun ServiceValue(
    title: String,
    value: String,
    detail: String? = null,
    note: String? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(title, style = InUCarType.heading)
        Text(value, color = InUCarPalette.gold, style = InUCarType.body)
        if (!detail.isNullOrBlank()) ServiceNote(detail)
        if (!note.isNullOrBlank()) ServiceNote(note)
    }
}

/**
 * Joins a source and a formatted check date with " · ". When both are null or blank, no note is
 * drawn.
 */
@Composable
private fun Provenance(
    source: String?,
    checkedOn: String?,
    language: AppLanguage,
) {
    val text =
        listOfNotNull(
            source.takeUnless(String?::isNullOrBlank)?.let {
                stringResource(R.string.service_source, it)
            },
            checkedOn.takeUnless(String?::isNullOrBlank)?.let {
                stringResource(R.string.service_supply_checked, serviceReferenceDate(it, language))
            },
        ).joinToString(" · ")
    if (text.isNotBlank()) ServiceNote(text)
}

/**
 * Returns null when both km and months are null, so the caller omits the interval line.
 */
@Composable
private fun IntervalText(
    km: Int?,
    months: Int?,
    language: AppLanguage,
): String? {
    val kilometers = km?.let { stringResource(R.string.service_kilometers, it.grouped(language, true)) }
    val period =
        months?.let {
            // Whole years use the plural resource: 24 months gives 2 years, while 18 gives 18
            // months. Zero months also takes this branch, with 0 years.
            if (it % 12 == 0) {
                pluralStringResource(R.plurals.service_years, it / 12, it / 12)
            } else {
                stringResource(R.string.service_months, it)
            }
        }
    return when {
        // With both limits present, the "or" template combines them, for example a distance or a
        // period, whichever comes first in the resource wording.
        kilometers != null && period != null -> stringResource(R.string.service_interval_or, kilometers, period)
        kilometers != null -> kilometers
        else -> period
    }
}

/** Карточка регламента ТО; без списка работ ничего не рисует. */
@Composable
fun ScheduleCard(
    schedule: ServiceSchedule?,
) {
    // withJobs yields null for a null schedule or an empty job list, and the card then returns
    // without drawing anything.
    val rows = schedule.withJobs() ?: return
    val language = currentServiceLanguage()
    val content = rememberServiceContentText()
    ServiceCard(R.string.service_schedule) {
        // This when has no else branch, so a new confidence value fails to compile until it is
        // mapped here.
        val source =
            when (rows.confidence) {
                ServiceConfidence.Manufacturer -> R.string.service_schedule_manufacturer
                ServiceConfidence.Dealer -> R.string.service_schedule_dealer
                ServiceConfidence.Conflicting -> R.string.service_schedule_conflicting
            }
        // The heading is the confidence label plus "make model" with blank parts dropped. For
        // example, a null make and a model of X give "label · X".
        Text(
            listOf(stringResource(source), listOf(rows.make, rows.model).filter { !it.isNullOrBlank() }.joinToString(" "))
                .filter(String::isNotBlank)
                .joinToString(" · "),
            style = InUCarType.heading,
        )
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Switches every job row to a stacked, start-aligned layout on narrow widths or large
            // font scales, where two columns would squeeze the text.
            val stacked = maxWidth < InUCarLayout.entryMinimumWidth || LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                rows.jobs.forEach { job -> ScheduleJob(job, language, content, stacked) }
            }
        }
        // The schedule's source host is shown through content.display, with its check date
        // alongside.
        Provenance(rows.sourceHost?.let(content::display), rows.checkedOn, language)
    }
}

/**
 * Used by ScheduleCard to treat a schedule without jobs the same as no schedule.
 */
fun ServiceSchedule?.withJobs(): ServiceSchedule? = takeIf { !it?.jobs.isNullOrEmpty() }

@Composable
private fun ScheduleJob(
    job: ServiceJob,
    language: AppLanguage,
    content: ServiceContentText,
    stacked: Boolean,
) {
    // Builds one schedule row, either stacked or side by side. The details lambda is shared so
    // both layouts show the same interval and note.
    val title = content.display(job.title.orEmpty().trim())
    val interval = IntervalText(job.km, job.months, language)
    val alignment = if (stacked) TextAlign.Start else TextAlign.End
    val details:
        @Composable
        (Modifier) -> Unit =
        { modifier ->
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                horizontalAlignment = if (stacked) Alignment.Start else Alignment.End,
            ) {
                interval?.let { Text(it, style = InUCarType.dataMedium, color = InUCarPalette.gold, textAlign = alignment) }
                job.note?.takeIf(String::isNotBlank)?.let { ServiceNote(content.original(it), alignment) }
            }
        }
    // Merging descendants lets a screen reader announce title, interval and note as one item.
    val rowModifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}
    if (stacked) {
        Column(rowModifier, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(title, style = InUCarType.body)
            details(Modifier)
        }
    } else {
        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.Top) {
            // Both halves take weight 1f, so title and details split the width equally, with
            // details aligned to the end.
            Text(title, style = InUCarType.body, modifier = Modifier.weight(1f))
            details(Modifier.weight(1f))
        }
    }
}

/**
 * Тексты справочника для текущего языка. Для нерусского языка переводы
 * читаются из asset-файла и кешируются по языку.
 */
@Composable
fun rememberServiceContentText(): ServiceContentText {
    // The returned object is rebuilt on each recomposition but reuses the cached translation map.
    val language = currentServiceLanguage()
    val context = LocalContext.current
    val assets = context.assets
    val translations by
        key(language) {
            // Starts from the cached map, so a language loaded earlier shows its translations at
            // once. Russian always keeps an empty map, because its block below does nothing.
            produceState(initialValue = translationsByLanguage[language].orEmpty(), assets, language) {
                if (language != AppLanguage.Russian) {
                    value =
                        withContext(Dispatchers.IO) {
                            // Reads the asset on the IO dispatcher only if this language is not
                            // cached yet.
                            translationsByLanguage.getOrPut(language) { loadServiceContent(assets, language) }
                        }
                }
            }
        }
    return ServiceContentText(
        language = language,
        translations = translations,
        russian = stringResource(R.string.service_original_note),
    )
}

/**
 * Expects a flat JSON object of string to string under the language's tag. A missing asset or
 * malformed JSON yields an empty map instead of an exception.
 */
internal fun loadServiceContent(
    assets: AssetManager,
    language: AppLanguage,
): Map<String, String> =
    try {
        assets.open("reference/content-${language.tag}.json").bufferedReader(Charsets.UTF_8).use { reader ->
            Json.decodeFromString(
                MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                reader.readText(),
            )
        }
    } catch (_: IOException) {
        emptyMap()
    } catch (_: SerializationException) {
        emptyMap()
    }

/** Повторное нажатие на раскрытый вариант сворачивает его (-1). */
fun toggleSupplyPackage(
    expanded: Int,
    selected: Int,
): Int = if (expanded == selected) -1 else selected

/**
 * Russian gets the stored text unchanged. Other languages have ISO yyyy-MM-dd text reformatted
 * through displayDate, and any text that does not parse is returned as is.
 */
internal fun serviceReferenceDate(
    text: String,
    language: AppLanguage,
): String {
    if (language == AppLanguage.Russian) return text
    return try {
        LocalDate.parse(text).displayDate(language)
    } catch (_: DateTimeParseException) {
        text
    }
}

/**
 * Wraps content in a full-width card with a title marked as a heading for accessibility.
 */
@Composable
fun ServiceCard(
    title: Int,
    content: @Composable () -> Unit,
) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(stringResource(title), modifier = Modifier.semantics { heading() }, style = InUCarType.title)
            content()
        }
    }
}

/** Второстепенная пояснительная строка. */
@Composable
fun ServiceNote(
    text: String,
    textAlign: TextAlign = TextAlign.Start,
) {
    // Every note passes through inUCarBrandText before display, in secondary colour and the
    // support style.
    Text(inUCarBrandText(text), color = InUCarPalette.secondaryText, style = InUCarType.support, textAlign = textAlign)
}
