/*
 * Shared Compose building blocks for service screens: a page scaffold, headings, fields, toggles,
 * a date-picker button, save, confirm and error states, plus locale-aware formatting of dates,
 * integers, amounts and attachment sizes. ServicePage puts an optional back button, the title with
 * an optional action, then the caller's content in one column, and picks whether the whole column
 * or only the content scrolls. Formatting helpers take an AppLanguage, and the composable wrappers
 * read it through currentServiceLanguage. ServiceSave and ServiceSaveError render from the running
 * and failed flags of a ServiceMutation that rememberServiceMutation builds on the composition's
 * coroutine scope.
 */
package ru.rennono.inucar.feature.service

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import java.text.DecimalFormat
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.inUCarBrandText

@Composable
fun ServicePage(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    InUCarWarmCanvas(modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize(), Alignment.TopCenter) {
            val scroll = rememberScrollState()
            // A font scale at or above verticalFontScale forces the stacked title layout and keeps
            // the header from staying fixed.
            val largeText = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
            // With a header action and enough height the header stays fixed and only the content scrolls.
            val stackActions = action != null && !largeText && this.maxHeight >= InUCarLayout.entryMinimumWidth
            // Only one of the two columns scrolls with the shared scroll state. When the header is
            // fixed, this column takes full height and the inner content column scrolls. Otherwise
            // this whole column scrolls, because weight needs a bounded height that a vertically
            // scrolled parent does not give.
            val page = Modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxWidth().then(
                if (stackActions) Modifier.fillMaxHeight() else Modifier.verticalScroll(scroll)
            ).padding(InUCarSpacing.pageInset)
            Column(page, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                if (onBack != null) InUCarButton(stringResource(R.string.service_back), onBack, style = InUCarButtonStyle.Text)
                if (action == null) {
                    ServicePageTitle(title)
                } else {
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Narrow rows or large text put the action under the title. Otherwise the
                        // weighted title fills the row and pushes the action to the end.
                        if (this.maxWidth < InUCarLayout.entryMinimumWidth || largeText) {
                            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                                ServicePageTitle(title)
                                action()
                            }
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.CenterVertically) {
                                ServicePageTitle(title, Modifier.weight(1f))
                                action()
                            }
                        }
                    }
                }
                // weight(1f) is applied only in the fixed-header case, where the parent has a
                // bounded height.
                Column(
                    if (stackActions) Modifier.weight(1f).verticalScroll(scroll) else Modifier,
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    content = content
                )
            }
        }
    }
}

@Composable
private fun ServicePageTitle(title: String, modifier: Modifier = Modifier) {
    // Heading semantics let accessibility services jump between page titles.
    Text(
        inUCarBrandText(title),
        modifier.semantics { heading() },
        style = InUCarType.title
    )
}

@Composable
fun ServiceHeading(title: Int) {
    Text(inUCarBrandText(stringResource(title)), Modifier.semantics { heading() }, style = InUCarType.heading)
}

@Composable
fun ServiceAction(title: Int, enabled: Boolean = true, onClick: () -> Unit) {
    InUCarButton(
        stringResource(title),
        onClick,
        enabled = enabled,
        style = InUCarButtonStyle.Secondary
    )
}

@Composable
fun ServiceField(label: Int, value: String, onChange: (String) -> Unit, number: Boolean = false, lines: Int = 1) {
    val focus = LocalFocusManager.current
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(if (number) it.digits() else it) },
        label = { Text(stringResource(label)) },
        isError = number && value.isNotEmpty() && value.toIntOrNull() == null,
        modifier = Modifier.fillMaxWidth(),
        singleLine = lines == 1,
        minLines = lines,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (number) KeyboardType.Number else KeyboardType.Text,
            imeAction = if (lines == 1) ImeAction.Done else ImeAction.Default
        ),
        keyboardActions = remember(focus) { KeyboardActions(onDone = { focus.clearFocus() }) }
    )
}

@Composable
fun ServiceToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target, so tapping the label flips the value too. The Switch
    // gets a null callback, so it only shows the state and does not handle clicks itself.
    Row(Modifier.fillMaxWidth().heightIn(min = InUCarLayout.minimumTarget).toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f).padding(end = InUCarSpacing.l))
        Switch(checked, null)
    }
}

@Composable
fun ServiceDate(title: Int, value: Instant, onChange: (Instant) -> Unit) {
    val context = LocalContext.current
    val language = currentServiceLanguage()
    // The date is read in the system zone, and the picker result is turned back into the start of
    // that day in the same zone. Any time of day in value is dropped.
    val zone = ZoneId.systemDefault()
    val date = value.atZone(zone).toLocalDate()
    val formatted = stringResource(R.string.service_picker_value, stringResource(title), date.displayDate(language))
    // The click lambda is rebuilt only when context, zone, date or onChange change.
    val open = remember(context, zone, date, onChange) {
        {
            DatePickerDialog(
                context,
                { _, year, month, day -> onChange(LocalDate.of(year, month + 1, day).atStartOfDay(zone).toInstant()) },
                date.year,
                date.monthValue - 1,
                date.dayOfMonth
            ).show()
        }
    }
    InUCarButton(
        formatted,
        open,
        style = InUCarButtonStyle.Secondary
    )
}


@Composable
internal fun currentServiceLanguage(): AppLanguage = currentAppLanguage()

internal fun java.time.LocalDate.displayDayMonth(language: AppLanguage = AppLanguage.current()): String =
    language.dayMonth(this)

/**
 * Always uses the Russian-locale pattern below, whatever the app language, unlike the overload
 * that takes a language.
 */
fun java.time.LocalDate.displayDate(): String = format(detailingRemovalDateFormat)

internal fun java.time.LocalDate.displayDate(language: AppLanguage): String =
    language.longDate(this)

/**
 * The instant is turned into a local date in the system zone before it is formatted.
 */
internal fun Instant.displayDate(language: AppLanguage = AppLanguage.current()): String =
    atZone(ZoneId.systemDefault()).toLocalDate().displayDate(language)

/**
 * Integer formatting rounds any fraction half-even, so 2.5 gives "2". For Russian, the grouping
 * separator is a thin space, or a no-break space when nonBreaking is set.
 */
internal fun Number.grouped(
    language: AppLanguage = AppLanguage.current(),
    nonBreaking: Boolean = false
): String = NumberFormat.getIntegerInstance(language.formatLocale).apply {
    if (language == AppLanguage.Russian) {
        (this as? DecimalFormat)?.decimalFormatSymbols = (this as DecimalFormat).decimalFormatSymbols.apply {
            groupingSeparator = if (nonBreaking) '\u00A0' else '\u2009'
        }
    }
}.format(this)

/**
 * Gives no grouping and at most two fraction digits, with trailing zeros dropped. In a
 * comma-decimal locale, 1234.5 becomes "1234,5".
 */
internal fun Double.serviceAmount(language: AppLanguage): String =
    NumberFormat.getNumberInstance(language.formatLocale).apply {
        isGroupingUsed = false
        maximumFractionDigits = 2
    }.format(this)

@Composable
fun serviceAttachmentSize(bytes: Int): String {
    val (resourceId, value) = formatServiceAttachmentSize(bytes, currentServiceLanguage())
    return stringResource(resourceId, value)
}

/**
 * Negative sizes are clamped to 0. The limits are binary: 1_048_576 is 1024 × 1024.
 */
internal fun formatServiceAttachmentSize(bytes: Int, language: AppLanguage): Pair<Int, String> {
    val bounded = bytes.coerceAtLeast(0)
    val (resource, value) = when {
        bounded >= 1_048_576 -> R.string.service_paper_mb to bounded / 1_048_576.0
        bounded >= 1_024 -> R.string.service_paper_kb to bounded / 1_024.0
        else -> R.string.service_paper_bytes to bounded.toDouble()
    }
    // KB and MB values under 10 keep one decimal and larger ones keep none. So 1536 gives "1.5"
    // KB, 20480 gives "20" KB, and 500 gives "500" bytes. 10239 bytes is 9.999 KB, which is below
    // 10, so it keeps one digit and rounds to "10.0".
    val fraction = if (resource == R.string.service_paper_bytes || value >= 10.0) 0 else 1
    val formatted = NumberFormat.getNumberInstance(language.formatLocale).apply {
        isGroupingUsed = false
        minimumFractionDigits = fraction
        maximumFractionDigits = fraction
    }.format(value)
    return resource to formatted
}

@Composable
fun rememberServiceMutation(): ServiceMutation {
    val scope = rememberCoroutineScope()
    // The mutation is rebuilt only if the scope changes, so its running and failed flags survive
    // recomposition.
    return remember(scope) { ServiceMutation(scope) }
}

@Composable
fun ServiceSave(mutation: ServiceMutation, valid: Boolean = true, onSave: () -> Unit) {
    // The button is disabled while a save runs and shows the saving label then, which blocks
    // repeat submits.
    InUCarButton(stringResource(if (mutation.running) R.string.service_saving else R.string.service_save), onSave, enabled = valid && !mutation.running)
    ServiceSaveError(mutation)
}

@Composable
fun ServiceSaveError(mutation: ServiceMutation) {
    // Shows nothing unless the last save failed.
    if (mutation.failed) InUCarState(InUCarStateKind.Error, stringResource(R.string.service_save_failure), message = stringResource(R.string.service_save_failure_message))
}

@Composable
fun ServiceConfirm(
    title: Int,
    message: String,
    confirm: Int = R.string.service_remove,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The dialog has no dismiss logic of its own. An outside tap and the keep button both call
    // onDismiss, and confirming leaves the dialog shown until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(stringResource(confirm), color = InUCarPalette.danger) } },
        dismissButton = { InUCarButton(stringResource(R.string.service_keep), onDismiss, style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(title)) },
        text = { Text(message) }
    )
}

@Composable
fun ServiceReadError(title: Int, message: Int, retry: () -> Unit) {
    // title and message are resource ids. The retry button calls retry directly.
    InUCarCard(Modifier.fillMaxWidth()) {
        InUCarState(
            InUCarStateKind.Error,
            stringResource(title),
            message = stringResource(message),
            action = InUCarStateAction(stringResource(R.string.service_retry), retry)
        )
    }
}

/**
 * The locale is fixed to Russian. Only the parameterless displayDate uses this formatter.
 */
private val detailingRemovalDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM uuuu", AppLanguage.Russian.formatLocale)
