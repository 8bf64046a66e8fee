/*
 * Compose helpers that show paper dates and policy validity as localized text. PaperDateField
 * shows a label and a text button with the formatted date. Tapping the button opens a date picker
 * dialog, and only its confirm button passes a new LocalDate to the caller's change callback.
 * policyValidity turns an end date and today's date into one status sentence with a pluralized day
 * count, chosen by policyStatus.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlin.math.abs

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Fixed Russian locale built from a language tag, so it does not follow the device locale.
 */
val papersLocale: Locale = Locale.forLanguageTag("ru-RU")

@Composable
fun LocalDate.paperDate(): String = currentAppLanguage().longDate(this)

@Composable
fun PaperDateField(label: Int, date: LocalDate, change: (LocalDate) -> Unit) {
    // rememberSaveable keeps the dialog open across recreation, such as rotation, instead of
    // closing it.
    var showPicker by rememberSaveable { mutableStateOf(false) }
    val fieldLabel = stringResource(label)
    Text(text = fieldLabel, style = InUCarType.support)
    // The semantics block gives the click action the field label as its accessibility label, so
    // the button is announced by its field and not only by the date.
    InUCarButton(
        text = date.paperDate(),
        onClick = { showPicker = true },
        modifier = Modifier.semantics { onClick(label = fieldLabel, action = null) },
        style = InUCarButtonStyle.Text,
    )
    if (showPicker) {
        // The Material3 picker works in UTC millis, so the date is converted at UTC midnight; a
        // device offset would otherwise shift the preselected day.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.papers_done),
                    onClick = {
                        state.selectedDateMillis?.let {
                            // Converting back through UTC keeps the round trip exact. If no date
                            // is selected, change is skipped, but the dialog still closes.
                            change(
                                Instant.ofEpochMilli(it)
                                    .atOffset(ZoneOffset.UTC)
                                    .toLocalDate(),
                            )
                        }
                        showPicker = false
                    },
                    style = InUCarButtonStyle.Text,
                )
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.papers_cancel),
                    onClick = { showPicker = false },
                    style = InUCarButtonStyle.Text,
                )
            },
        ) { DatePicker(state = state) }
    }
}

@Composable
fun policyValidity(end: LocalDate?, today: LocalDate): String {
    if (end == null) return stringResource(R.string.papers_policy_unknown)
    val day = currentAppLanguage().dayMonth(end)
    // abs makes past and future distances positive: end 3 days ago gives -3, which becomes 3. The
    // result is capped to fit the Int that pluralStringResource takes.
    val days = abs(ChronoUnit.DAYS.between(today, end)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    val distance = pluralStringResource(R.plurals.papers_days, days, days)
    return when (policyStatus(end, today)) {
        PolicyStatus.TODAY -> stringResource(R.string.papers_policy_today, day)
        PolicyStatus.ACTIVE -> stringResource(R.string.papers_policy_active, day, distance)
        PolicyStatus.SOON -> stringResource(R.string.papers_policy_soon, day, distance)
        PolicyStatus.YESTERDAY -> stringResource(R.string.papers_policy_yesterday, day)
        PolicyStatus.EXPIRED -> stringResource(R.string.papers_policy_expired, day, distance)
        // policyStatus can return null, and that case falls back to the same unknown text as a
        // missing end date.
        null -> stringResource(R.string.papers_policy_unknown)
    }
}
