/*
 * Renders the mileage block of a service card and chooses how the date of the latest mileage mark
 * is described. The card shows a heading with an edit icon, the current kilometres or an
 * empty-state text, a note for the latest mark and an optional updating note. The mark's instant
 * becomes a local date in the given zone; recentMileageMarkAge buckets its age,
 * serviceMileageMarkResource maps that bucket to a string resource, and mileageMarkLabel fills the
 * resource's arguments. serviceSelectedDate keeps the current instant when a picked instant falls
 * on the same local day.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ColumnScope.serviceMileageCardContent(
    service: NextService,
    zone: ZoneId,
    today: LocalDate,
    updatingMileage: Int?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.service_current_mileage),
                style = InUCarType.heading,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            Icon(
                painter = painterResource(android.R.drawable.ic_menu_edit),
                contentDescription = null,
                tint = InUCarPalette.gold,
                modifier = Modifier.size(InUCarSpacing.xl),
            )
        }
        Text(
            text = service.currentKm?.let { km ->
                stringResource(R.string.service_kilometers, km.grouped())
            } ?: stringResource(R.string.service_mileage_empty),
            style = InUCarType.dataLarge,
        )
        service.latestMark?.let { mark ->
            ServiceNote(mileageMarkLabel(mark.at.atZone(zone).toLocalDate(), today))
        }
        // The parameter is a string resource id; when it is null, no note is shown.
        updatingMileage?.let { ServiceNote(stringResource(it)) }
    }
}

// Days since the mark, or null when the mark is in the future or older than 30 days.
fun recentMileageMarkAge(markedAt: LocalDate, today: LocalDate): Long? =
    ChronoUnit.DAYS.between(markedAt, today).takeIf { age -> age in 0L..30L }

@StringRes
fun serviceMileageMarkResource(
    markedAt: LocalDate,
    today: LocalDate,
): Int = when (recentMileageMarkAge(markedAt, today)) {
        // Example: a mark two days old gives age 2 and the days-ago text, while a mark 31 days old
        // or dated tomorrow gives null and the dated text.
        0L -> R.string.service_mileage_today
        1L -> R.string.service_mileage_yesterday
        null -> R.string.service_mileage_at
        else -> R.string.service_mileage_days_ago
    }

@Composable
private fun mileageMarkLabel(markedAt: LocalDate, today: LocalDate): String =
    when (val resource = serviceMileageMarkResource(markedAt, today)) {
        R.string.service_mileage_at ->
            stringResource(resource, markedAt.displayDate(currentServiceLanguage()))
        // Within this branch the recomputed day count always lies between 2 and 30.
        R.string.service_mileage_days_ago ->
            stringResource(resource, dayCount(ChronoUnit.DAYS.between(markedAt, today)))
        else -> stringResource(resource)
    }

fun serviceSelectedDate(
    current: Instant,
    selected: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): Instant = if (current.atZone(zone).toLocalDate() == selected.atZone(zone).toLocalDate()) {
    // Returning current keeps its time of day when only the date was picked again.
    current
} else {
    selected
}
