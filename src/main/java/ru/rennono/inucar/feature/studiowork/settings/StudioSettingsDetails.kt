/*
 * Builds pieces of a studio settings screen: a header card with the studio badge, a try-on list
 * item with an explanation dialog, home-card visibility toggles and an archive deletion warning. A
 * tier string drives the try-on figures. studioTryOnQuota turns it into a quota, and
 * studioTryOnPercent turns that quota and the remaining count into the percent that
 * StudioTryOnRing draws. StudioTryOnSettings and studioTariffLine both compare
 * studioSettingsTitle(tier) with R.string.swb_management, and that comparison picks between
 * wording about try-ons left and wording that names the plan.
 */
package ru.rennono.inucar.feature.studiowork.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.studios.studioMonogram
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.StudioCompany
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Passes the value unchanged to inUCarBrandText.
 */
fun studioBranded(value: String): AnnotatedString = inUCarBrandText(value)

/**
 * Returns a plural string resource id, not formatted text. language.plural picks the one, few or
 * many form from count, and the caller still has to format the count into it.
 */
internal fun studioServicesCountString(count: Int, language: AppLanguage = AppLanguage.Russian): Int = language.plural(
    count,
    R.string.swb_services_one,
    R.string.swb_services_few,
    R.string.swb_services_many,
)

/**
 * Only the exact lowercase tiers "max", "standard" and "lite" have a quota. Any other tier gives
 * null, which hides the ring and makes the text use the forms without a quota.
 */
internal fun studioTryOnQuota(tier: String): Int? = when (tier) {
    "max" -> 100
    "standard" -> 50
    "lite" -> 25
    else -> null
}

/**
 * Gives the percent of the quota still left, or null when either the count or the quota is
 * unknown. For example, lite with 10 left gives 10*100/25 = 40. A count of 30 on lite gives 120,
 * which is clamped to 100, and a negative count is clamped to 0.
 */
internal fun studioTryOnPercent(tier: String, left: Int?): Int? {
    val quota = studioTryOnQuota(tier)
    return if (left == null || quota == null) null else (left.toDouble() * 100.0 / quota.toDouble())
        .coerceIn(0.0, 100.0).roundToInt()
}

@Composable
internal fun StudioIdentityBadge(name: String, logo: File?, modifier: Modifier = Modifier) {
    // A null monogram falls back to the swb_logo_letter string. The logo is drawn after the text
    // and fills the clipped box with Crop, so once the image draws it covers the monogram.
    val monogram = studioMonogram(name, currentAppLanguage())
    Box(
        modifier.clip(RoundedCornerShape(InUCarRadius.card)).background(InUCarPalette.gold),
        contentAlignment = Alignment.Center,
    ) {
        Text(monogram ?: stringResource(R.string.swb_logo_letter), color = InUCarPalette.onAccent, style = InUCarType.heading)
        if (logo != null) AsyncImage(
            model = logo,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
internal fun StudioSettingsHeader(company: StudioCompany, logo: File?, tier: String, left: Int?, onClick: () -> Unit) = InUCarCard(
    Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick),
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
        // The name is trimmed first, so a whitespace-only name gets the swb_your_studio fallback
        // and the same trimmed value feeds the monogram.
        val name = company.name.trim()
        // The badge is hidden from accessibility services, so the name is announced only through
        // the heading text.
        StudioIdentityBadge(name, logo, Modifier.size(InUCarLayout.primaryTarget).semantics { hideFromAccessibility() })
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(
                inUCarBrandText(name.ifBlank { stringResource(R.string.swb_your_studio) }),
                style = InUCarType.heading,
            )
            Text(
                studioTariffLine(tier, left),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
        }
        StudioTryOnRing(tier, left)
    }
}

@Composable
internal fun StudioTryOnSettings(tier: String, left: Int?) {
    // The flag is saveable, so an open dialog stays open after the activity is recreated.
    var dialogOpen by rememberSaveable { mutableStateOf(false) }
    // When this is true the text speaks only of try-ons left. Otherwise it names the plan from
    // firstCapital(tier).
    val publicStudio = studioSettingsTitle(tier) == R.string.swb_management
    val title = if (publicStudio) R.string.swb_tryons else R.string.swb_tariff_tryons
    val plan = currentAppLanguage().firstCapital(tier)
    val quota = studioTryOnQuota(tier)
    // The description is null only in the public case with an unknown count, and then the ListItem
    // gets no supporting line. In the other case an unknown count still shows the plan name.
    val description = if (publicStudio) when {
        left == null -> null
        quota == null -> stringResource(R.string.swb_tryons_left, left)
        else -> stringResource(R.string.swb_tryons_left_out_of, left, quota)
    } else when {
        left == null -> plan
        quota == null -> stringResource(R.string.swb_tryons_tier_count, plan, left)
        else -> stringResource(R.string.swb_tryons_tier_quota, plan, left, quota)
    }
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        modifier = Modifier.clickable(role = Role.Button) { dialogOpen = true },
        supportingContent = description?.let { text -> { Text(text) } },
        trailingContent = { StudioTryOnRing(tier, left) },
        colors = studioSettingsListColors(),
    )
    // The Done button and a dismiss both close the dialog. The dialog text embeds the same line
    // the header shows.
    if (dialogOpen) AlertDialog(
        onDismissRequest = { dialogOpen = false },
        confirmButton = {
            InUCarButton(stringResource(R.string.swb_done), { dialogOpen = false }, style = InUCarButtonStyle.Text)
        },
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(R.string.swb_tryons_explanation, studioTariffLine(tier, left))) },
    )
}

@Composable
private fun studioTariffLine(tier: String, left: Int?): String {
    val plan = currentAppLanguage().firstCapital(tier)
    val quota = studioTryOnQuota(tier)
    return if (studioSettingsTitle(tier) == R.string.swb_management) when {
        left == null -> stringResource(R.string.swb_tryons)
        quota == null -> stringResource(R.string.swb_tryons_line, stringResource(R.string.swb_tryons_left, left))
        else -> stringResource(R.string.swb_tryons_line, stringResource(R.string.swb_tryons_left_out_of, left, quota))
    } else when {
        left == null -> stringResource(R.string.swb_tariff, plan)
        quota == null -> stringResource(R.string.swb_tryons_lite_count, plan, left)
        else -> stringResource(R.string.swb_tryons_lite_quota, plan, left, quota)
    }
}

@Composable
private fun StudioTryOnRing(tier: String, left: Int?) {
    // Draws nothing when the percent is unknown, so unknown tiers and missing counts show no ring.
    val percent = studioTryOnPercent(tier, left) ?: return
    val ringDescription = stringResource(R.string.swb_tryons_percent, percent)
    val percentText = stringResource(R.string.swb_percent, percent)
    // Replaces the semantics of the indicator and the percent text with one description, so a
    // screen reader announces the ring as a single item.
    val decorativeModifier = Modifier.clearAndSetSemantics { contentDescription = ringDescription }
    // Both layouts share this one indicator. Progress is a fraction, so 40 percent becomes 0.4.
    val ring: @Composable () -> Unit = {
        CircularProgressIndicator(
            progress = { percent / 100f },
            modifier = Modifier.size(InUCarLayout.minimumTarget),
            color = InUCarPalette.gold,
            trackColor = InUCarPalette.pressed,
        )
    }
    // At large font scales the percentage goes below the ring instead of inside it.
    if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale) Column(
        modifier = decorativeModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ring()
        Text(percentText, style = InUCarType.dataSmall)
    } else Box(modifier = decorativeModifier, contentAlignment = Alignment.Center) {
        ring()
        Text(percentText, style = InUCarType.dataSmall)
    }
}

/**
 * Maps stored names to enum entries. Unknown names are dropped, duplicates collapse, and an empty
 * set gives an empty set.
 */
internal fun parseHomeCards(values: Set<String>): Set<StudioHomeCard> = StudioHomeCard.entries.filter { it.name in values }.toSet()

@Composable
internal fun StudioHomeCardsSettings(cards: StudioHomeCards) {
    // Each toggle writes through cards.setHidden, and the collected flow then recomposes the rows
    // with the new hidden set.
    val hidden by cards.hidden.collectAsStateWithLifecycle()
    Text(stringResource(R.string.swb_home_cards), style = InUCarType.heading)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column {
            // A row is visible exactly when its card is not hidden. toggleable passes the new
            // visible value, so the code stores its negation as hidden.
            StudioHomeCard.entries.forEach { card ->
                val visible = card !in hidden
                // The Switch has a null change handler, so only the row's toggleable takes the
                // click and the change is not applied twice.
                ListItem(
                    headlineContent = { Text(stringResource(card.title)) },
                    modifier = Modifier.toggleable(visible, role = Role.Switch) { cards.setHidden(card, !it) },
                    trailingContent = { Switch(visible, null) },
                    colors = studioSettingsListColors(),
                )
            }
            // Show-all appears only while at least one card is hidden.
            if (hidden.isNotEmpty()) InUCarButton(
                stringResource(R.string.swb_cards_show_all),
                cards::showAll,
                style = InUCarButtonStyle.Text,
            )
        }
    }
}

/**
 * Compares local calendar days in the given zone, so the time of day does not matter. A gap of 14
 * days or fewer is urgent, and so are the same day (0) and dates already past (negative). From day
 * 1, a deletion on day 15 gives 14 and counts as urgent, while day 16 gives 15 and does not.
 */
internal fun urgentStudioArchive(deleteAfter: Instant, now: Instant, zone: ZoneId): Boolean =
    ChronoUnit.DAYS.between(now.atZone(zone).toLocalDate(), deleteAfter.atZone(zone).toLocalDate()) <= 14

@Composable
internal fun StudioArchiveRow(deleteAfter: Instant, store: StudioBookStore) {
    // The same zone feeds both the shown date and the urgency check, so the label and its colour
    // agree on the day.
    val zone = ZoneId.systemDefault()
    val language = currentAppLanguage()
    val day = deleteAfter.atZone(zone).toLocalDate()
    val dateLabel = language.dayMonth(day)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            val label = stringResource(R.string.swb_archive_warning, dateLabel)
            // The current time is read only when this recomposes, so the colour does not change by
            // itself as the deadline nears.
            val urgent = urgentStudioArchive(deleteAfter, Instant.now(), zone)
            Text(
                label,
                color = if (urgent) MaterialTheme.colorScheme.error else InUCarPalette.primaryText,
            )
            StudioBackupScreen(store, R.string.swb_archive_copy)
        }
    }
}
