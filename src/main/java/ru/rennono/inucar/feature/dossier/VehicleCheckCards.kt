/*
 * Turns a vehicle check record into Compose cards: one card per supported check item, each with
 * its status, facts, source and check dates, plus a collapsible card of official registry links.
 * The maps and list below act as the shared lookup tables: they turn item ids and fact keys into
 * string resources, and any id missing from them is never shown. VehicleCheckEvidence filters and
 * orders the items through visibleCheckItems. It then sends each item either to the registration
 * report card or to OpenVehicleCheckCard, which picks its text through checkCardContent and lays
 * out facts with CheckFactRow. Every outward link is opened through RegistryLink.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Item id that gets special placement in visibleCheckItems, an extra warning in checkCardContent,
 * and a clickable lot fact in auctionLotLink.
 */
private const val AUCTION_HISTORY = "auctionHistory"
/**
 * Fact key rendered as a link button instead of a text value, and only inside the auction history
 * item.
 */
private const val LOT_LINK = "lot_link"

/**
 * Allowed check ids mapped to a pair of title and coverage strings; an item whose id is absent
 * here is dropped by visibleCheckItems and renders nothing in OpenVehicleCheckCard.
 */
private val supportedCheckItems = mapOf(
    "specs" to (R.string.garage_check_specs to R.string.garage_check_specs_coverage),
    AUCTION_HISTORY to (R.string.garage_check_auction to R.string.garage_check_auction_coverage),
    "recallsRu" to (R.string.garage_check_ru_recalls to R.string.garage_check_ru_recalls_coverage),
    "recallsUs" to (R.string.garage_check_us_recalls to R.string.garage_check_us_recalls_coverage),
    "purchaseHistory" to (R.string.garage_check_registration to R.string.garage_check_registration_coverage),
    "taxiKostroma" to (R.string.garage_check_taxi to R.string.garage_check_taxi_coverage),
)

/**
 * Several keys share one label, for example "body" and "body_class" both show the body string, so
 * facts from different sources read alike; unknown keys fall back in checkFactLabel.
 */
private val factLabels = mapOf(
    "make" to R.string.vehicle_make,
    "model" to R.string.vehicle_model,
    "model_year" to R.string.garage_fact_year,
    "body" to R.string.garage_fact_body,
    "trim" to R.string.garage_fact_trim,
    "engine" to R.string.garage_fact_engine_description,
    "drive" to R.string.garage_fact_drive,
    "plant_country" to R.string.garage_fact_plant_country,
    "recalls_count" to R.string.garage_fact_recalls_count,
    "campaign" to R.string.garage_fact_campaign,
    "manufacturer" to R.string.garage_fact_manufacturer,
    "body_class" to R.string.garage_fact_body,
    "drive_type" to R.string.garage_fact_drive,
    "fuel_type_primary" to R.string.garage_fact_fuel,
    "engine_cylinders" to R.string.garage_fact_cylinders,
    "displacement_l" to R.string.garage_fact_engine,
    "engine_power_kw" to R.string.garage_fact_power,
    "transmission_style" to R.string.garage_fact_transmission,
    "registry_number" to R.string.garage_fact_record,
    "remedy" to R.string.garage_fact_remedy,
    "dealer" to R.string.garage_fact_dealer,
    "auction_sale" to R.string.garage_fact_auction_sale,
    "damage" to R.string.garage_fact_damage,
    "title_brand" to R.string.garage_fact_title_brand,
    "odometer" to R.string.garage_fact_odometer,
    "final_bid" to R.string.garage_fact_final_bid,
    "seller" to R.string.garage_fact_seller,
    LOT_LINK to R.string.garage_fact_lot_link,
)

/**
 * List order is the order the links appear when the manual card is expanded; each id becomes part
 * of the link's test tag.
 */
private val officialLinks = listOf(
    OfficialRegistry("insurance", R.string.garage_check_nsis, "https://nsis.ru/products/osago/"),
    OfficialRegistry("gibdd", R.string.garage_check_gibdd, "https://xn--80aebkobnwfcnsfk1e0h.xn--p1ai/check/auto"),
    OfficialRegistry("pledge", R.string.garage_check_pledge, "https://www.reestr-zalogov.ru/search/index"),
    OfficialRegistry("taxi", R.string.garage_check_taxi_search, "https://sicmt.ru/fgis-taksi"),
    OfficialRegistry("recalls", R.string.garage_check_recalls, "https://easy.gost.ru/"),
    OfficialRegistry("epts", R.string.garage_check_epts, "https://elpts.ru/?member=owners"),
    OfficialRegistry("leasing", R.string.garage_check_lease, "https://fedresurs.ru/"),
)

/**
 * Returns null when checkedTime yields nothing, so callers can pick a fallback text instead of
 * formatting an empty value.
 */
internal fun checkedDateAndTime(date: String?, language: AppLanguage, zone: ZoneId): String? =
    checkedTime(date)?.let { language.dateAndTime(it, zone) }

/**
 * Any key missing from factLabels gets the generic details label, so a new fact key still renders
 * with a label.
 */
internal fun checkFactLabel(key: String): Int = factLabels[key] ?: R.string.garage_fact_details

/**
 * Returns null for unsupported ids, which makes OpenVehicleCheckCard emit nothing for that item.
 */
internal fun checkCardContent(item: CheckItem): CheckCardContent? {
    val (title, coverage) = supportedCheckItems[item.id] ?: return null
    return when {
        // A found auction history adds a warning line at the bottom of the card, after the title
        // and coverage.
        item.id == AUCTION_HISTORY && item.status == "found" ->
            CheckCardContent(title, coverage, R.string.garage_check_auction_warning)
        // When the registration source is unavailable, the captcha notice takes the place of the
        // usual coverage text.
        item.id == "purchaseHistory" && item.status == "source_unavailable" ->
            CheckCardContent(title, R.string.garage_check_registration_captcha)
        else -> CheckCardContent(title, coverage)
    }
}

/**
 * Composable so it can read the current app language and string resources; it uses the device's
 * default time zone and shows the no-date string when the date cannot be parsed.
 */
@Composable
internal fun checkedLabel(date: String?): String =
    checkedDateAndTime(date, currentAppLanguage(), ZoneId.systemDefault())
        ?.let { stringResource(R.string.garage_check_checked, it) }
        ?: stringResource(R.string.garage_check_no_date)

/**
 * Like checkedDateAndTime, but it first converts the instant to a local calendar date in the given
 * zone, so the result has no time of day.
 */
internal fun dossierCheckedDate(date: String?, language: AppLanguage, zone: ZoneId): String? =
    checkedTime(date)?.atZone(zone)?.toLocalDate()?.let(language::fullDayMonth)

/**
 * Same fallback rule as checkedLabel, using the date-only format for the dossier.
 */
@Composable
internal fun dossierCheckedLabel(date: String?): String =
    dossierCheckedDate(date, currentAppLanguage(), ZoneId.systemDefault())
        ?.let { stringResource(R.string.garage_check_checked, it) }
        ?: stringResource(R.string.garage_check_no_date)

internal fun visibleCheckItems(record: CheckRecord): List<CheckItem> {
    // Filtering against supportedCheckItems keeps the incoming order for all remaining items.
    val openItems = record.items.filter { it.id in supportedCheckItems }
    // Auction items are split out so they can be dropped entirely when the VIN is null or blank.
    val (auctionItems, otherItems) = openItems.partition { it.id == AUCTION_HISTORY }
    // With a known VIN the auction history goes right after the specs card.
    if (auctionItems.isNotEmpty() && !record.target.vin.isNullOrBlank()) {
        val specIndex = otherItems.indexOfFirst { it.id == "specs" }
        // For [specs, recallsRu, auctionHistory, taxiKostroma] specIndex is 0 and insertAt is 1,
        // giving [specs, auctionHistory, recallsRu, taxiKostroma]; with no specs item indexOfFirst
        // is -1, insertAt is 0 and the auction items go first.
        val insertAt = specIndex + 1
        return otherItems.take(insertAt) + auctionItems + otherItems.drop(insertAt)
    }
    // Reached with no auction item, or with a null or blank VIN, in which case the auction items
    // are left out.
    return otherItems
}

/**
 * Facts are shown only for a "found" status; any other status, including one with facts attached,
 * yields an empty list.
 */
internal fun visibleCheckFacts(item: CheckItem): List<CheckFact> =
    item.facts.takeIf { item.status == "found" }.orEmpty()

internal fun auctionLotLink(itemId: String, fact: CheckFact): CheckCardLink? =
    if (itemId == AUCTION_HISTORY && fact.key == LOT_LINK) {
        // Yields a link only when checkHttpsUrl accepts the value; otherwise the lot fact produces
        // nothing.
        checkHttpsUrl(fact.value)
            ?.let { CheckCardLink(R.string.garage_check_open_lot, it.toString()) }
    } else {
        null
    }

/**
 * Facts stack label over value when the width is below the minimum entry width or the font scale
 * reaches the vertical threshold; a scale equal to the threshold already stacks because the check
 * is >=.
 */
internal fun stackCheckFact(widthDp: Float, fontScale: Float): Boolean =
    widthDp < InUCarLayout.entryMinimumWidth.value || fontScale >= InUCarLayout.verticalFontScale

/**
 * Top-level check section; registrationFixture is only passed on to the registration report card.
 */
@Composable
internal fun VehicleCheckEvidence(
    record: CheckRecord,
    showLinks: Boolean,
    archive: VehicleCheckArchive?,
    registrationFixture: Boolean = false,
) {
    Text(
        text = stringResource(R.string.garage_check_ready),
        modifier = Modifier
            .testTag("inucar-vehicle-check-ready")
            .semantics {
                heading()
                // The polite live region lets screen readers announce the ready heading when it
                // appears, without cutting into current speech.
                liveRegion = LiveRegionMode.Polite
            },
        style = InUCarType.heading,
    )
    // The finish time line is left out when it cannot be read, rather than showing the no-date
    // text.
    if (checkedTime(record.finishedAt) != null) {
        Text(
            text = checkedLabel(record.finishedAt),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
        )
    }
    visibleCheckItems(record).forEach { item ->
        if (item.id == "purchaseHistory" && archive != null) {
            RegistrationCheckReportCard(
                item,
                record,
                archive,
                showLinks,
                registrationFixture,
            )
        } else {
            OpenVehicleCheckCard(item, showLinks)
        }
    }
}

@Composable
internal fun OpenVehicleCheckCard(
    item: CheckItem,
    showLinks: Boolean,
    hasRegistrationEvidence: Boolean = false,
    registration: (@Composable () -> Unit)? = null,
) {
    // Unsupported ids stop here, so the card is never drawn.
    val content = checkCardContent(item) ?: return
    InUCarCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("inucar-open-check-${item.id}")
            .semantics { isTraversalGroup = true },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(
                text = stringResource(content.title),
                modifier = Modifier.semantics { heading() },
                style = InUCarType.heading,
            )
            // Any status other than "found" and "not_found" is shown as unavailable, and only that
            // case is coloured as a warning.
            val status = when (item.status) {
                "found" -> R.string.garage_check_found
                "not_found" -> R.string.garage_check_not_found
                else -> R.string.garage_check_unavailable
            }
            // Registration evidence supplies its own status and coverage, so these lines are
            // hidden to avoid showing them twice.
            if (!hasRegistrationEvidence) {
                Text(
                    text = stringResource(status),
                    color = if (status == R.string.garage_check_unavailable) {
                        InUCarPalette.warning
                    } else {
                        InUCarPalette.primaryText
                    },
                    style = InUCarType.label,
                )
                Text(
                    text = stringResource(content.coverage),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
            }
            // invoke returns Unit, which is non-null, so the fallback branch runs only when no
            // registration content was passed.
            registration?.invoke()
                ?: if (showLinks && item.id == "purchaseHistory" && item.status == "source_unavailable") {
                    RegistryLink(stringResource(R.string.garage_check_open_gibdd), "https://гибдд.рф/check/auto")
                } else {
                    Unit
                }
            val facts = visibleCheckFacts(item)
            if (facts.isNotEmpty()) {
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // maxWidth is in dp, so its value compares directly against the layout width
                    // constant; one stacking decision applies to every fact in the card.
                    val stacked = stackCheckFact(maxWidth.value, LocalDensity.current.fontScale)
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        facts.forEach { fact -> CheckFactRow(fact, item.id, stacked, showLinks) }
                    }
                }
            }
            val source = stringResource(R.string.garage_check_source, item.source)
            // allowedCheckLink decides per item id whether the source URL may become a link; a
            // null result shows plain text instead.
            val sourceUrl = allowedCheckLink(item.id, item.sourceUrl)
            // When registration content is present the source is shown as plain text, since the
            // source and related links are only offered without it.
            if (showLinks && sourceUrl != null && registration == null) {
                RegistryLink(source, sourceUrl, Modifier.testTag("inucar-open-check-source-${item.id}"))
            } else {
                Text(source, style = InUCarType.label)
            }
            if (!hasRegistrationEvidence) {
                Text(checkedLabel(item.checkedAt), color = InUCarPalette.secondaryText, style = InUCarType.label)
            }
            // The data-as-of line appears only when the item carries that value.
            item.dataAsOf?.let { dataAsOf ->
                Text(
                    stringResource(R.string.garage_market_date, dataAsOf),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
            }
            if (showLinks && registration == null) {
                allowedCheckLink(item.id, item.relatedUrl)?.let { RegistryLink(stringResource(R.string.garage_check_related), it) }
            }
            // Only set by checkCardContent for a found auction history.
            content.warning?.let { Text(stringResource(it), color = InUCarPalette.warning, style = InUCarType.label) }
        }
    }
}

/**
 * Renders one fact either as a link, as a label stacked above the value, or side by side in equal
 * halves.
 */
@Composable
private fun CheckFactRow(fact: CheckFact, itemId: String, stacked: Boolean, showLinks: Boolean) {
    val label = stringResource(checkFactLabel(fact.key))
    val modifier = Modifier.testTag("inucar-open-check-fact-${fact.key}")
    // The lot link fact never falls through to the text branches: without links enabled, or with
    // no accepted URL, it renders nothing.
    if (fact.key == LOT_LINK) {
        if (!showLinks) return
        auctionLotLink(itemId, fact)?.let { link ->
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(label, style = InUCarType.support)
                RegistryLink(stringResource(link.label), link.address, modifier)
            }
        }
    } else if (stacked) {
        // The test tag sits on the value text in both layouts, so tests find the value and not the
        // label.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(label, style = InUCarType.support)
            Text(fact.value, modifier = modifier, color = InUCarPalette.secondaryText, style = InUCarType.support)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.Top,
        ) {
            // Both texts take weight 1f and align by baseline, so label and value split the width
            // equally and share a first baseline even when one wraps.
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .alignByBaseline(),
                style = InUCarType.support,
            )
            Text(
                fact.value,
                modifier = modifier
                    .weight(1f)
                    .alignByBaseline(),
                color = InUCarPalette.secondaryText,
                textAlign = TextAlign.End,
                style = InUCarType.support,
            )
        }
    }
}

@Composable
internal fun OfficialRegistryLinks() {
    // rememberSaveable keeps the open or closed state across configuration changes and process
    // recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val collapseLabel = stringResource(
        if (expanded) R.string.volna2_dossier_expanded else R.string.volna2_dossier_collapsed,
    )
    // Read during composition, because the click lambda cannot read composition locals.
    val feedback = LocalHapticFeedback.current
    InUCarCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("inucar-open-check-manual")
            .semantics { isTraversalGroup = true },
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = InUCarLayout.minimumTarget)
                .testTag("inucar-open-check-manual-toggle")
                .semantics { stateDescription = collapseLabel }
                .clickable(role = Role.Button) {
                    // Haptic feedback plays on each toggle, in both directions.
                    feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                    expanded = !expanded
                },
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.garage_check_manual),
                modifier = Modifier.weight(1f),
                style = InUCarType.heading,
            )
            // The icon is decorative; the row's state description announces open or closed
            // instead. The chevron turns 90 degrees when expanded.
            Icon(
                painter = painterResource(R.drawable.handbook_chevron),
                contentDescription = null,
                modifier = Modifier.rotate(if (expanded) 90f else 0f),
                tint = InUCarPalette.gold,
            )
        }
        // When collapsed the list is empty, so only the header row is drawn.
        visibleOfficialRegistries(expanded).forEach { item ->
            RegistryLink(
                stringResource(item.label),
                item.address,
                Modifier.testTag("inucar-open-check-manual-${item.id}"),
            )
        }
    }
}

/**
 * Returns the whole fixed list or nothing; there is no partial preview.
 */
internal fun visibleOfficialRegistries(expanded: Boolean): List<OfficialRegistry> =
    if (expanded) {
        officialLinks
    } else {
        emptyList()
    }

@Composable
internal fun RegistryLink(label: String, address: String, modifier: Modifier = Modifier) {
    // The URI handler is read during composition, before the button's click lambda that uses it.
    val uriHandler = LocalUriHandler.current
    // runCatching drops any exception thrown by openUri, so a link the device cannot open does
    // nothing rather than crashing the screen.
    InUCarButton(
        label,
        { runCatching { uriHandler.openUri(address) } },
        modifier,
        InUCarButtonStyle.Text,
    )
}
