/*
 * Turns vehicle-dossier sections, given as lists of JSON entries, into Compose UI: mileage with
 * rollback warnings and a chart, market listings, ownership periods, history records and a full
 * fines screen. Each card first tries a structured parse and falls back to plain ClassicEntry rows
 * when the parse yields nothing or too little. Source text passes through localizedClassicText, so
 * Russian labels from sources appear in the app language. For fines, rememberClassicFines reads
 * the checked dossier in a coroutine, and recordClassicFines compares hashed decision numbers with
 * those kept in SharedPreferences under a lock. It then stores the new observation and may post a
 * notification; the returned set marks rows as new in ClassicFineRows.
 */
package ru.rennono.inucar.feature.dossier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Joins the owner scope and the dossier scope into the notification tag; notify is called with
 * this tag and id 0, so a later notice for the same pair replaces the earlier one.
 */
fun classicFinesNotificationTag(owner: String, dossierScope: String): String =
    "profil-result-$owner-classic-fines-$dossierScope"

// Русские подписи источников и их строки в ресурсах приложения.
private val classicCopy = mapOf(
    "Марка" to R.string.vehicle_make,
    "Модель" to R.string.vehicle_model,
    "Модельный год" to R.string.garage_fact_year,
    "Год выпуска" to R.string.vehicle_year,
    "Год автомобиля" to R.string.volna4_dossier_vehicle_year,
    "Изготовитель" to R.string.volna4_dossier_manufacturer,
    "Завод" to R.string.papers_passport_plant,
    "Страна" to R.string.volna4_dossier_country,
    "Тип кузова" to R.string.garage_fact_body,
    "Кузов" to R.string.vehicle_body,
    "Объём двигателя" to R.string.vehicle_engine,
    "Двигатель" to R.string.papers_passport_engine,
    "Цилиндров" to R.string.volna4_dossier_cylinders,
    "Топливо" to R.string.garage_fact_fuel,
    "Тип топлива" to R.string.volna4_dossier_fuel_type,
    "Привод" to R.string.garage_fact_drive,
    "Комплектация" to R.string.volna4_dossier_trim,
    "Мощность, л.с." to R.string.volna4_dossier_power_hp,
    "Мощность" to R.string.papers_passport_power,
    "Наддув" to R.string.volna4_dossier_aspiration,
    "Коробка" to R.string.papers_passport_gearbox,
    "Коробка передач" to R.string.garage_fact_transmission,
    "Ступеней" to R.string.volna4_dossier_gears,
    "Цвет" to R.string.vehicle_color,
    "Тип" to R.string.volna4_dossier_type,
    "Категория" to R.string.volna4_dossier_category,
    "Сейчас стоит" to R.string.garage_valuation_current,
    "Аналогов на рынке" to R.string.garage_valuation_analog_count,
    "Отзывная кампания" to R.string.garage_classic_recall_default,
    "Серия полиса" to R.string.volna4_dossier_policy_series,
    "Номер полиса" to R.string.papers_policy_number,
    "Страховая" to R.string.volna4_dossier_insurer,
    "Страховая компания" to R.string.europrotocol_insurer,
    "Действует с" to R.string.volna4_dossier_valid_from,
    "Действует до" to R.string.papers_policy_end,
    "Турбо" to R.string.volna4_dossier_turbo,
    "Вариатор" to R.string.papers_gear_cvt,
    "Робот" to R.string.papers_gear_robot,
    "Автомат" to R.string.papers_gear_auto,
    "Механика" to R.string.papers_gear_manual,
    "бензин" to R.string.papers_fuel_gasoline,
    "дизель" to R.string.papers_fuel_diesel,
    "газ" to R.string.papers_fuel_gas,
    "гибрид" to R.string.papers_fuel_hybrid,
    "электро" to R.string.papers_fuel_electric,
    // Запасной номер отзывной кампании, когда источник не назвал её.
    "номер не указан" to R.string.garage_classic_recall_no_number,
    // Сообщения, которые источники пишут для конкретной проверки.
    "Контрольный знак не сходится. У части машин российской и азиатской сборки он и не считается — проверку это не отменяет." to
        R.string.garage_vin_check_mismatch,
    "Контрольный знак у этой сборки не рассчитывается." to
        R.string.garage_vin_check_not_applicable,
    "Это номер кузова, а не VIN: у японских машин внутреннего рынка VIN не присваивается." to
        R.string.garage_vin_check_frame,
    "Это не похоже ни на VIN из 17 знаков, ни на японский номер кузова." to
        R.string.volna4_dossier_invalid_number,
    "Изготовитель по этому коду в справочнике не значится — досье это не отменяет." to
        R.string.volna4_dossier_manufacturer_unknown,
    "Эта база про такой номер ничего не знает. Она полнее всего по машинам рынка США." to
        R.string.volna4_dossier_vpic_no_data,
    "Сначала нужно опознать машину — марку, модель и год." to
        R.string.garage_classic_needs_segment,
    "Подбор по марке, модели и году. Применимость к вашей машине подтверждает только изготовитель по VIN." to
        R.string.garage_classic_recalls_note,
    "Источники расходятся — показаны оба значения." to R.string.garage_classic_conflict,
    "Проверить не вышло." to R.string.volna4_dossier_check_unsuccessful,
    "Канал проверки построен, доступ к нему оформляется. Раздел заполнится сам, обновлять приложение не нужно." to
        R.string.volna4_dossier_source_waiting,
    "Разбор VIN" to R.string.volna4_dossier_vin_decoding,
    "vPIC (международная база VIN)" to R.string.volna4_dossier_vpic_source,
    "NHTSA (база США)" to R.string.volna4_dossier_nhtsa_source,
)

/** Переводит известную подпись источника на язык приложения; незнакомый текст остаётся как есть. */
@Composable
fun localizedClassicText(value: String): String =
    classicCopy[value]?.let { stringResource(it) } ?: value

/**
 * Formats a date as the standalone short month and year ("LLL uuuu") in the app language's locale;
 * a null date gives the missing-date text.
 */
@Composable
private fun markMonth(date: LocalDate?): String =
    date?.format(DateTimeFormatter.ofPattern("LLL uuuu", currentAppLanguage().formatLocale))
        ?: stringResource(R.string.garage_classic_date_missing)

/**
 * Formats the number with the app language's integer formatter before inserting it into the
 * kilometre string.
 */
@Composable
private fun mileageValue(km: Int): String =
    stringResource(R.string.garage_classic_km, currentAppLanguage().integer(km))

/**
 * Shows parsed mileage marks, a rollback warning block when readings drop, a chart, and one row
 * per mark.
 */
@Composable
fun ClassicMileageCard(entries: List<JsonObject>) {
    val marks = classicMileage(entries)
    // When nothing parses as a mileage mark, the raw entries are shown unchanged.
    if (marks.isEmpty()) {
        entries.forEach { ClassicEntry(it) }
        return
    }
    // Each drop is a pair of marks, the earlier (higher) reading and the later one; only the later
    // mark is later coloured as rolled back.
    val drops = classicMileageDrops(marks)
    if (drops.isNotEmpty()) {
        Text(
            stringResource(R.string.garage_mileage_rollback),
            color = InUCarPalette.danger,
            style = InUCarType.heading,
        )
        drops.forEach { (before, after) ->
            Text(
                stringResource(
                    R.string.garage_mileage_drop,
                    mileageValue(before.km),
                    markMonth(before.date),
                    mileageValue(after.km),
                    markMonth(after.date),
                ),
            )
        }
        Text(
            stringResource(R.string.garage_mileage_rollback_note),
            style = InUCarType.label,
        )
    }
    // The chart reads the first and last dates with checkNotNull and divides by the mark count
    // minus one, so it gets only dated marks and needs at least two of them.
    val dated = marks.filter { it.date != null }
    if (dated.size > 1) {
        // Passes the ordinals of the later mark in each drop, so the chart can colour those points
        // and the segments that end at them.
        ClassicMileageChart(dated, drops.mapTo(mutableSetOf()) { it.second.ordinal })
    }
    // A row is coloured as danger when it equals the later mark of any drop.
    marks.forEach { mark ->
        Text(
            stringResource(R.string.garage_classic_record_row, markMonth(mark.date), mileageValue(mark.km)),
            color = if (drops.any { it.second == mark }) InUCarPalette.danger else InUCarPalette.primaryText,
            style = InUCarType.dataMedium,
        )
        mark.note?.let { Text(it, style = InUCarType.label) }
    }
}

/**
 * Draws mileage as a polyline with dots, placing x by date and y by the relative height of each
 * reading; it is hidden from accessibility because the same values are listed as text.
 */
@Composable
private fun ClassicMileageChart(marks: List<ClassicMileageMark>, rolledBack: Set<Int>) {
    // The time span runs from the first to the last mark in list order, so x positions assume the
    // marks are sorted by date.
    val firstDay = checkNotNull(marks.first().date).toEpochDay()
    val lastDay = checkNotNull(marks.last().date).toEpochDay()
    // marketChartHeights turns readings into fractions; y maps 1 to the top padding and 0 to the
    // bottom.
    val heights = marketChartHeights(marks.map { it.km.toLong() })
    val gold = InUCarPalette.gold
    val danger = InUCarPalette.danger
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clearAndSetSemantics { hideFromAccessibility() },
    ) {
        val pad = 7.dp.toPx()
        val drawWidth = (size.width - pad * 2).coerceAtLeast(0f)
        val drawHeight = size.height - pad * 2
        // Example: first day 100, last day 200, a mark on day 150 lands halfway across; three
        // marks all on one day get fractions 0, 0.5 and 1 by index.
        val points = marks.mapIndexed { i, mark ->
            val day = checkNotNull(mark.date).toEpochDay()
            // Все отметки одного дня раскладываются по ширине равномерно.
            val x = pad + drawWidth * if (firstDay == lastDay) i.toFloat() / (marks.size - 1).toFloat()
                else (day - firstDay).toFloat() / (lastDay - firstDay).toFloat()
            val y = pad + drawHeight * (1f - heights[i].toFloat())
            Offset(x, y)
        }
        // Segment i joins point i to point i + 1 and is drawn thicker and in danger colour when
        // the later mark was rolled back.
        for (i in 0 until points.size - 1) {
            val risk = marks[i + 1].ordinal in rolledBack
            drawLine(if (risk) danger else gold, points[i], points[i + 1], (if (risk) 3.dp else 2.dp).toPx())
        }
        // Dots are drawn after all lines, so they sit on top of them.
        points.forEachIndexed { i, point ->
            val risk = marks[i].ordinal in rolledBack
            drawCircle(if (risk) danger else gold, (if (risk) 5.dp else 3.5.dp).toPx(), point)
        }
    }
}

/**
 * Shows listings with price, mileage and region, or the raw entries when the listings are not
 * mostly recognized.
 */
@Composable
fun ClassicListingsCard(entries: List<JsonObject>) {
    val listings = classicListings(entries)
    // Needs at least half of the listings recognized: 3 of 5 gives 6 >= 5 and passes, 2 of 5 gives
    // 4 < 5 and falls back.
    if (listings.isNotEmpty() && listings.count { it.recognized } * 2 >= listings.size) {
        Text(pluralStringResource(R.plurals.garage_classic_listing_count, listings.size, listings.size))
        // A price is converted to Long for the rubles formatter; a missing price shows the
        // placeholder text.
        listings.forEach { listing ->
            val price = listing.price?.let { currentAppLanguage().rubles(it.toLong()) }
                ?: stringResource(R.string.garage_classic_price_missing)
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(
                    stringResource(R.string.garage_classic_record_row, markMonth(listing.date), price),
                    style = InUCarType.dataMedium,
                )
                // Mileage and region share one secondary line joined by " · "; the line is left
                // out when both are missing.
                listOfNotNull(
                    listing.mileage?.let { mileageValue(it) },
                    listing.region,
                ).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), color = InUCarPalette.secondaryText, style = InUCarType.label)
                }
                // Fields the listing parse did not use are still shown as plain entries.
                listing.rest.forEach { ClassicEntry(it) }
            }
        }
    } else {
        entries.forEach { ClassicEntry(it) }
    }
}

/**
 * Shows one block per ownership period, or the raw entries when no period was parsed.
 */
@Composable
fun ClassicOwnershipCard(entries: List<JsonObject>) {
    val periods = classicOwnershipPeriods(entries)
    // With no periods the loop below draws nothing, so only the fallback rows appear.
    if (periods.isEmpty()) entries.forEach { ClassicEntry(it) }
    periods.forEach { period ->
        Text(stringResource(period.owner.title), style = InUCarType.heading)
        // A missing start reads as unknown and a missing end as the current registration.
        Text(stringResource(
            R.string.garage_classic_registration_period,
            period.from ?: stringResource(R.string.garage_classic_registration_unknown),
            period.to ?: stringResource(R.string.garage_classic_registration_current),
        ))
        period.details.forEach { ClassicEntry(it) }
    }
}

/**
 * Puts each grouped record from classicRecords into its own card, with its entries stacked inside.
 */
@Composable
fun ClassicHistoryRows(entries: List<JsonObject>) {
    classicRecords(entries).forEach { record ->
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                record.forEach { ClassicEntry(it) }
            }
        }
    }
}

@Composable
fun ClassicFinesScreen(
    section: JsonObject?,
    fresh: Set<String>? = null,
    offline: Boolean? = null,
    state: ClassicStatus = classicStatus(section),
    refreshFailed: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Renders nothing when garageDebugEntry returns false for this key.
    if (!garageDebugEntry(LocalContext.current, "ui-test-dossier-classic")) return
    BackHandler(enabled = true, onBack = onBack)
    // Offline when the caller says so, when the remembered check is offline, or when the section
    // itself reports offline status.
    val offline = (offline ?: rememberVehicleCheckOffline(false)) || section?.textAt("status") == "offline"
    val local = LocalAccountRecords.current
    val feedback = LocalHapticFeedback.current
    // Without a caller-supplied set, fresh decisions are worked out from account records; with no
    // records provider nothing is marked new.
    val fresh = fresh ?: if (local != null) {
        rememberClassicFines(local, rememberStandaloneFinesDossier(local, section), section)
    } else {
        emptySet()
    }
    GarageDesignPage {
        GarageDesignHeader(R.string.garage_classic_fines, onBack)
        if (offline) InUCarState(InUCarStateKind.Offline, stringResource(R.string.offline_local))
        InUCarCard(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // A section-level offline status replaces the state label with the offline text
                // and drops the state message.
                val sectionOffline = section?.textAt("status") == "offline"
                // A null kind means the state needs no status block, so its label is shown as a
                // plain heading.
                val kind = classicStateKind(state, sectionOffline)
                if (kind != null) {
                    InUCarState(
                        kind,
                        stringResource(if (sectionOffline) R.string.offline_local else state.label),
                        Modifier,
                        if (sectionOffline) null else classicStateMessage("fines", state)?.let { stringResource(it) },
                    )
                } else {
                    Text(stringResource(state.label), style = InUCarType.heading)
                }
                // После неудачного обновления показан ранее сохранённый ответ.
                if (refreshFailed && state in setOf(ClassicStatus.Findings, ClassicStatus.Empty)) {
                    // Shown only when the cached answer is a result, that is findings or an empty
                    // result.
                    Text(
                        stringResource(R.string.garage_classic_cached_after_failure),
                        style = InUCarType.label,
                    )
                }
                ClassicFineRows(classicRows(section), fresh)
                section?.objectAt("provenance")?.let { doc ->
                    Text(
                        dossierProvenanceLabel(doc) ?: stringResource(R.string.garage_check_no_date),
                        style = InUCarType.label,
                    )
                }
                Text(
                    stringResource(R.string.garage_classic_fines_personal),
                    style = InUCarType.label,
                )
                // The button appears only when a retry callback is given; its text says retry
                // after a failed refresh, otherwise update, and haptic feedback runs before the
                // callback.
                onRetry?.let {
                    InUCarButton(
                        stringResource(
                            if (refreshFailed) R.string.retry else R.string.garage_classic_update,
                        ),
                        { feedback.performHapticFeedback(HapticFeedbackType.ContextClick); it() },
                        style = InUCarButtonStyle.Text,
                    )
                }
                RegistryLink(
                    stringResource(R.string.garage_classic_fines_help),
                    "https://www.gosuslugi.ru/help/faq/avtomobilnye_shtrafy",
                )
            }
        }
    }
}

/**
 * Shows the fines total when classicFinesTotal returns one, then each fine as an entry.
 */
@Composable
fun ClassicFineRows(entries: List<JsonObject>, fresh: Set<String>) {
    classicFinesTotal(entries)?.let {
        Text(
            stringResource(R.string.garage_classic_fines_total, currentAppLanguage().rubles(it)),
            color = InUCarPalette.warning,
            style = InUCarType.dataLarge,
        )
    }
    val newFine = stringResource(R.string.volna4_dossier_new_fine)
    entries.forEach { entry ->
        val decision = classicFineDecision(entry)
        // A fine is new when its decision number is in the fresh set; new or open fines get
        // warning colour, and only new ones get the state label.
        val freshFine = decision != null && decision in fresh
        ClassicEntry(
            entry,
            emphasis = if (freshFine || classicFineOpen(entry)) InUCarPalette.warning else null,
            state = newFine.takeIf { freshFine },
        )
    }
}

/** Досье владельца, если его последний раздел штрафов совпадает с показанным. */
@Composable
private fun rememberStandaloneFinesDossier(local: LocalRecords, section: JsonObject?): JsonObject? {
    // key restarts the producer whenever the records or the section change; the value stays null
    // until the read finishes or when it fails.
    return key(local, section) {
        produceState<JsonObject?>(null) {
            if (section == null) return@produceState
            try {
                // Reads the account's dossier header record and takes the last section whose kind
                // is fines.
                val owned = local.get("dossier", RecordKinds.headerId("dossier"))?.payload?.ownedDossier()
                val current = owned?.arrayAt("sections")?.filterIsInstance<JsonObject>()
                    ?.lastOrNull { it.textAt("kind") == "fines" }
                // The dossier is returned only when that stored section equals the shown one by
                // JSON content, so an out-of-date screen gets no dossier.
                value = owned?.takeIf { current == section }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                // Без сохранённого досье раздел показывается без пометок о новых штрафах.
            }
        }.value
    }
}

/**
 * Used both as the SharedPreferences file name and as the notification channel id.
 */
private const val CLASSIC_FINE_NOTIFICATIONS = "inucar_classic_fines"

/**
 * Serializes the read-compare-write of the stored fine observation across concurrent calls.
 */
private val classicFinesLock = Any()

/** Номера постановлений, впервые замеченных в последней проверке штрафов. */
@Composable
fun rememberClassicFines(
    local: LocalRecords,
    dossier: JsonObject?,
    section: JsonObject?,
): Set<String> {
    // Returns an empty set until the check below passes and the stored data confirms the shown
    // section.
    val context = LocalContext.current
    if (!garageDebugEntry(context, "ui-test-dossier-classic")) return emptySet()
    val appContext = context.applicationContext
    // Needs an owned dossier with a non-blank id and VIN, and a section whose status is one of the
    // answered statuses.
    val owner = dossier ?: return emptySet()
    val id = owner.textAt("id")?.takeIf(String::isNotBlank) ?: return emptySet()
    val vin = owner.textAt("vin")?.takeIf(String::isNotBlank) ?: return emptySet()
    if (owner.textAt("purpose") != "owned" ||
        section?.textAt("status") !in answeredClassicStatuses
    ) return emptySet()
    // key restarts the producer when records, dossier id, VIN or section change, so the fresh set
    // is worked out again for each new answer.
    return key(local, id, vin, section) {
        produceState(emptySet<String>()) {
            // A failed read leaves the set empty.
            val checked = try {
                local.readClassicDossier(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@produceState
            }
            val current = checked.arrayAt("sections").orEmpty().filterIsInstance<JsonObject>()
                .lastOrNull { it.textAt("kind") == "fines" }
            // Records only when the stored latest fines section equals the shown one, and only
            // when its provenance carries a parseable check time.
            if (current != section) return@produceState
            val checkedAt = checkedTime(current?.objectAt("provenance")?.textAt("checkedAt")) ?: return@produceState
            value = recordClassicFines(appContext, local, id, vin, checkedAt, classicRows(current))
        }.value
    }
}

/**
 * Runs on the IO dispatcher and returns decision numbers first seen in this check, recording the
 * observation at most once per check time.
 */
private suspend fun recordClassicFines(
    context: Context,
    local: LocalRecords,
    id: String,
    vin: String,
    checkedAt: Instant,
    entries: List<JsonObject>,
): Set<String> = withContext(Dispatchers.IO) {
    synchronized(classicFinesLock) {
        // Checked after taking the lock, so a call cancelled while waiting writes nothing.
        if (!isActive) return@synchronized emptySet()
        val account = local.accountId.orEmpty().lowercase()
        // The store key is the SHA-256 of account, dossier id and VIN joined by "|", with the
        // account lowercased and the VIN uppercased so case differences map to one key.
        val key = listOf(account, id, vin.uppercase()).joinToString("|").encodeToByteArray().sha256()
        val prefs = context.getSharedPreferences(CLASSIC_FINE_NOTIFICATIONS, Context.MODE_PRIVATE)
        val known = checkedTime(prefs.getString("$key.at", null))
        val seen = prefs.getStringSet("$key.known", emptySet()).orEmpty()
        // Maps the hash of each decision number to the number itself; the store keeps only hashes,
        // and this map turns them back into numbers present in the current rows.
        val decisions = entries.mapNotNull(::classicFineDecision).associateBy { it.encodeToByteArray().sha256() }
        // For the same check time as stored, the saved fresh hashes are reused, so repeat
        // compositions return the same set without writing again.
        val observation = if (known == checkedAt) {
            prefs.getStringSet("$key.fresh", emptySet()).orEmpty().mapNotNullTo(mutableSetOf(), decisions::get)
        } else {
            // classicFinesObservation gives the next observation and the fresh hashes; when the
            // next observation equals the stored one, nothing is written and an empty set is
            // returned.
            val newKeys = classicFinesObservation(
                known?.let { ClassicFinesObservation(it, seen) },
                checkedAt,
                decisions.keys,
            ).let { next ->
                if (next.first == known?.let { ClassicFinesObservation(it, seen) }) return@synchronized emptySet()
                next
            }
            val fresh = newKeys.second
            // commit writes synchronously and reports success, which gates both the notice and the
            // returned set.
            val stored = prefs.edit()
                .putString("$key.at", newKeys.first.checkedAt.toString())
                .putStringSet("$key.known", newKeys.first.known)
                .putStringSet("$key.fresh", fresh)
                .commit()
            if (stored && fresh.isNotEmpty()) {
                val scheduler = ReminderScheduler.get(context)
                // The notice is posted only while the scheduler's active records are this same
                // instance, checked by identity under the scheduler's lock.
                synchronized(scheduler) {
                    // Уведомление только для аккаунта, который всё ещё активен.
                    if (isActive && scheduler.activeLocal() === local) {
                        postClassicFinesNotice(
                            context,
                            classicFinesNotificationTag(ReminderScheduler.scope(local), key),
                            fresh.size,
                        )
                    }
                }
            }
            // After a failed write the result is empty, so rows are not marked new for an
            // observation that was not saved.
            fresh.takeIf { stored }.orEmpty().mapNotNullTo(mutableSetOf(), decisions::get)
        }
        observation
    }
}

/**
 * Posts a low-importance notice saying how many new fines were found, using strings in the app's
 * chosen language.
 */
private fun postClassicFinesNotice(context: Context, tag: String, count: Int) {
    // Nothing is posted when the manager is missing or the app's notifications are turned off.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (!manager.areNotificationsEnabled()) return
    val language = ContextCompat.getContextForLanguage(context)
    val source = language.getString(R.string.garage_classic_fines)
    // Creating an existing channel keeps the importance the user set, so the check below sees the
    // user's choice.
    manager.createNotificationChannel(
        NotificationChannel(CLASSIC_FINE_NOTIFICATIONS, source, NotificationManager.IMPORTANCE_LOW),
    )
    // A channel the user has set to no importance gets no notice.
    if (manager.getNotificationChannel(CLASSIC_FINE_NOTIFICATIONS)?.importance ==
        NotificationManager.IMPORTANCE_NONE
    ) return
    // One fine uses the single-fine text; other counts use the plural count inside the
    // multiple-fines text.
    val text = if (count == 1) {
        language.getString(R.string.garage_dossier_fine_notice_single, source)
    } else {
        val total = language.resources.getQuantityString(R.plurals.garage_dossier_fine_count, count, count)
        language.getString(R.string.garage_dossier_fine_notice_multiple, total, source)
    }
    // Secret visibility keeps the notice off the lock screen, and auto-cancel removes it once
    // tapped.
    val notice = Notification.Builder(context, CLASSIC_FINE_NOTIFICATIONS)
        .setSmallIcon(R.drawable.ic_tab_garage)
        .setContentTitle(language.getString(R.string.garage_dossier_fine_notice_title))
        .setContentText(text)
        .setVisibility(Notification.VISIBILITY_SECRET)
        .setAutoCancel(true)
        .build()
    // When notify throws SecurityException, the notice is dropped.
    try {
        manager.notify(tag, 0, notice)
    } catch (e: SecurityException) {
    }
}

/**
 * Builds a provenance line from the localized source name and the formatted check date.
 */
@Composable
fun dossierProvenanceLabel(provenance: JsonObject): String? {
    val source = provenance.textAt("sourceName")?.let { localizedClassicText(it) }
    val date = dossierCheckedDate(provenance.textAt("checkedAt"), currentAppLanguage(), ZoneId.systemDefault())
    // Both present gives "source · date", only a source gives the source, only a date gives the
    // checked-date text, neither gives null.
    return when {
        source != null && date != null -> "$source · $date"
        source != null -> source
        date != null -> stringResource(R.string.garage_check_checked, date)
        else -> null
    }
}

/**
 * Shows one dossier entry: optional state text, label and value, detail and provenance, with all
 * text localized when known.
 */
@Composable
fun ClassicEntry(
    entry: JsonObject,
    emphasis: Color? = null,
    state: String? = null,
    showEvidence: Boolean = true,
) {
    val label = entry.textAt("label")?.let { localizedClassicText(it) }
    val value = entry.textAt("value")?.let { localizedClassicText(it) }
    val detail = entry.textAt("detail")?.let { localizedClassicText(it) }
    // Provenance is dropped when showEvidence is false.
    val provenance = entry.objectAt("provenance")?.takeIf { showEvidence }
    Column(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                state?.let { stateDescription = it }
            },
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        state?.let {
            // The visible state text is hidden from accessibility because the merged node already
            // announces it.
            Text(
                it,
                Modifier.clearAndSetSemantics { hideFromAccessibility() },
                color = emphasis ?: InUCarPalette.secondaryText,
                style = InUCarType.label,
            )
        }
        // При крупном шрифте подпись и значение идут столбиком.
        if (label != null && value != null && LocalDensity.current.fontScale < InUCarLayout.verticalFontScale) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    label,
                    Modifier.weight(1f),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
                Text(
                    value,
                    Modifier.weight(1f),
                    color = emphasis ?: InUCarPalette.primaryText,
                    style = InUCarType.support,
                    textAlign = TextAlign.End,
                )
            }
        } else {
            label?.let { Text(it, color = InUCarPalette.secondaryText, style = InUCarType.support) }
            value?.let {
                Text(it, color = emphasis ?: InUCarPalette.primaryText, style = InUCarType.support)
            }
        }
        detail?.let { Text(it, color = InUCarPalette.secondaryText, style = InUCarType.label) }
        // The provenance line is shown only when dossierProvenanceLabel returns text.
        provenance?.let { dossierProvenanceLabel(it) }?.let {
            Text(it, color = InUCarPalette.secondaryText, style = InUCarType.label)
        }
    }
}
