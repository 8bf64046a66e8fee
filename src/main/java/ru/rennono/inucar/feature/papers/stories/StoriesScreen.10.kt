/*
 * Formats story dates, rouble amounts and mileage in the current app language, and shows a
 * confirmation dialog. The plain storyDate does the date work for a given language and returns
 * null when the story has no event. The composable overload reads the current language and swaps
 * that null for a localized no-date text.
 */
package ru.rennono.inucar.feature.papers.stories

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.papers.documents.textAt
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

fun storyDate(story: Story, language: AppLanguage): String? {
    val timestamp = story.event ?: return null
    // The event is placed in the device's default time zone, so the day shown can differ between
    // zones.
    val date = timestamp.atZone(ZoneId.systemDefault())
    // Stories dated only to the month show month and year without a day.
    val pattern = when (story.item.textAt("eventDatePrecision")) {
        "month" -> "LLLL uuuu"
        else -> "d MMMM uuuu"
    }

    // The language's locale picks the month names, and LLLL gives the standalone month form for
    // month-only stories.
    return date.format(DateTimeFormatter.ofPattern(pattern, language.formatLocale))
}

@Composable
fun storyDate(story: Story): String =
    storyDate(story, currentAppLanguage()) ?: stringResource(R.string.papers_story_no_date)

@Composable
fun storyRubles(value: Long): String =
    currentAppLanguage().rubles(value)

@Composable
fun storyMileage(value: Long): String =
    stringResource(R.string.papers_story_mileage_line, currentAppLanguage().number(value))

@Composable
internal fun StoryConfirmation(
    title: Int,
    body: Int,
    confirmLabel: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Both Cancel and dismissing the dialog call onDismiss, and title, body and confirmLabel are
    // string resource ids.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            InUCarButton(
                text = stringResource(confirmLabel),
                onClick = onConfirm,
                style = InUCarButtonStyle.Text,
            )
        },
        dismissButton = {
            InUCarButton(
                text = stringResource(R.string.papers_cancel),
                onClick = onDismiss,
                style = InUCarButtonStyle.Text,
            )
        },
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(body)) },
    )
}
