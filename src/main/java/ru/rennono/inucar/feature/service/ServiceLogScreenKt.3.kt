/*
 * Builds the due wording for the next service: serviceDueCaption returns a short caption, and
 * ServiceDueDetails draws a coloured headline plus an optional note. Both pick the first matching
 * case of a when over due status, axis, remaining kilometres and dates. Kilometres are formatted
 * with grouped(), dates in the language from currentServiceLanguage(), and day counts through
 * dayCount. They read resources and composition locals, so they can only run during composition.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlin.collections.listOfNotNull
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Короткая подпись срока ближайшего обслуживания: «пора», остаток пробега (с примерной датой,
 * если она известна), целевая дата или пустой вариант.
 */
@Composable
fun serviceDueCaption(next: NextService): String {
    val language = currentServiceLanguage()

    return when {
        // Overdue and Today are checked first, so they win over any kilometre or date branch, even
        // while kilometres remain.
        next.due == Due.Overdue || next.due == Due.Today ->
            stringResource(R.string.service_due_now)

        // Ось не только по дате и километры ещё остались: показываем остаток пробега.
        next.axis != ServiceAxis.Date && next.kmLeft != null && next.kmLeft!! > 0L ->
            if (next.estimate == null) {
                stringResource(R.string.service_due_entry_km, next.kmLeft!!.grouped())
            } else {
                stringResource(
                    R.string.service_due_entry_km_estimate,
                    next.kmLeft!!.grouped(),
                    next.estimate!!.displayDayMonth(language),
                )
            }

        // Остатка в километрах нет: «к такой-то дате».
        next.targetDate != null ->
            stringResource(R.string.service_due_entry_by, next.targetDate!!.displayDate(language))

        // Ни километрового, ни датного ориентира.
        else -> stringResource(R.string.service_due_entry_empty)
    }
}

@Composable
internal fun ServiceDueDetails(service: NextService) {
    val language = currentServiceLanguage()
    val headline = when {
        // Due.None shows the empty-log text even when kilometres or dates are present.
        service.due == Due.None -> stringResource(R.string.service_log_empty)
        service.due == Due.Today -> stringResource(R.string.service_due_today_exact)
        service.due == Due.Overdue -> {
            // Only negative remainders count as excess, and they are negated for display, so a
            // kmLeft of -1200 becomes grouped 1200. If neither remainder is negative, the excess
            // string gets an empty joined argument.
            val overdueKm = service.kmLeft?.takeIf { it < 0 }?.let {
                stringResource(R.string.service_due_excess_km, (-it).grouped())
            }
            val overdueDays = service.daysLeft?.takeIf { it < 0 }?.let {
                stringResource(R.string.service_due_excess_days, dayCount(-it))
            }
            stringResource(
                R.string.service_due_excess,
                listOfNotNull(overdueKm, overdueDays).joinToString(", "),
            )
        }
        // Follows the caption's kilometre branch but uses a headline string when an estimate
        // exists.
        service.axis != ServiceAxis.Date && service.kmLeft != null && service.kmLeft!! > 0 -> {
            if (service.estimate == null) {
                stringResource(R.string.service_due_entry_km, service.kmLeft!!.grouped())
            } else {
                stringResource(
                    R.string.service_due_headline_km_estimate,
                    service.kmLeft!!.grouped(), // сколько ещё проехать
                    service.estimate!!.displayDayMonth(language), // примерная дата
                )
            }
        }
        // Both daysLeft and targetDate are required. With only one of them, the else branch shows
        // the empty text.
        service.daysLeft != null && service.targetDate != null -> stringResource(
            R.string.service_due_days_until,
            dayCount(service.daysLeft!!),
            service.targetDate!!.displayDate(language),
        )
        else -> stringResource(R.string.service_log_empty)
    }
    // Soon changes only the colour; its text comes from the kilometre or days branch.
    val color = when (service.due) {
        Due.Overdue -> InUCarPalette.danger
        Due.Today, Due.Soon -> InUCarPalette.gold
        else -> InUCarPalette.primaryText
    }

    Text(headline, color = color, style = InUCarType.title)
    // The note is chosen by axis alone, independent of which headline branch ran.
    when (service.axis) {
        // Срок по пробегу: дополнительно показываем целевую дату, если она есть.
        ServiceAxis.Mileage -> service.targetDate?.let {
            ServiceNote(stringResource(R.string.service_due_by_date, it.displayDate(language)))
        }
        ServiceAxis.None -> Unit
        // Иначе дополнительно показываем целевой пробег, если он есть.
        else -> service.targetKm?.let {
            ServiceNote(stringResource(R.string.service_due_by_mileage, it.grouped()))
        }
    }
}

/**
 * The plural quantity is clamped to Int.MAX_VALUE because the count must be an Int. The full Long
 * is still passed as the format argument.
 */
@Composable
internal fun dayCount(days: Long): String = pluralStringResource(
    R.plurals.service_day_count,
    days.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    days,
)
