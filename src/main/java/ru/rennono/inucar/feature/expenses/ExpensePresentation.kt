/*
 * Formats months, dates, fuel volumes and cost spreads for the expenses screens, and provides
 * small Compose pieces they share: cards, headings, labeled lines, empty and error panels, a
 * header that adapts to width and font scale, a width-capped column and a radio-style modifier.
 * The month and date formatters each come in two forms. The @Composable form reads
 * currentAppLanguage() and passes it to the plain form. The plain form takes an AppLanguage, so it
 * can also be called outside composition. Categories and fuel grades map to string resource ids,
 * which the composables resolve with stringResource.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.YearMonth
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
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

@Composable
fun monthName(month: YearMonth, current: YearMonth): String = monthName(month, current, currentAppLanguage())

/**
 * The month name gets its first letter capitalized, and the year is appended only when it differs
 * from the current year. For example, with current in 2025, a month in 2025 gives just the name,
 * while a month in 2024 gets " 2024" after it.
 */
fun monthName(month: YearMonth, current: YearMonth, language: AppLanguage): String = language.firstCapital(
    language.monthName(month.month),
) + if (month.year == current.year) "" else " ${month.year}"

@Composable
fun shortExpenseMonth(month: YearMonth): String = shortExpenseMonth(month, currentAppLanguage())

/**
 * "LLL" is the standalone abbreviated month, formatted in the language's formatLocale rather than
 * the device locale.
 */
fun shortExpenseMonth(month: YearMonth, language: AppLanguage): String =
    month.format(DateTimeFormatter.ofPattern("LLL", language.formatLocale))

@Composable
fun ownershipMonthAndYear(month: YearMonth): String = ownershipMonthAndYear(month, currentAppLanguage())

/**
 * For Russian, the year is followed by a narrow no-break space and the "г." abbreviation. The
 * quotes keep the pattern from parsing those characters as fields. Other languages get only the
 * full standalone month and year.
 */
fun ownershipMonthAndYear(month: YearMonth, language: AppLanguage): String =
    month.format(
        DateTimeFormatter.ofPattern(
            if (language == AppLanguage.Russian) "LLLL yyyy'\u202Fг.'" else "LLLL yyyy",
            language.formatLocale,
        ),
    )

@Composable
fun dateText(date: LocalDate, includeYear: Boolean): String =
    dateText(date, includeYear, currentAppLanguage())

/**
 * Both branches defer to AppLanguage: the long date when the year is wanted, and day and month
 * otherwise.
 */
fun dateText(date: LocalDate, includeYear: Boolean, language: AppLanguage): String =
    if (includeYear) language.longDate(date) else language.dayMonth(date)

/**
 * The when has no else branch, so a newly added category stops this from compiling until it gets a
 * title here.
 */
fun ExpenseCategory.titleId(): Int = when (this) {
    ExpenseCategory.Fuel -> R.string.expenses_fuel
    ExpenseCategory.Wash -> R.string.expenses_wash
    ExpenseCategory.Tires -> R.string.expenses_tires
    ExpenseCategory.Parking -> R.string.expenses_parking
    ExpenseCategory.Toll -> R.string.expenses_toll
    ExpenseCategory.Insurance -> R.string.expenses_insurance
    ExpenseCategory.Tax -> R.string.expenses_tax
    ExpenseCategory.Fine -> R.string.expenses_fine
    ExpenseCategory.Repair -> R.string.expenses_repair
    ExpenseCategory.Supplies -> R.string.expenses_supplies
    ExpenseCategory.Storage -> R.string.expenses_storage
    ExpenseCategory.Other -> R.string.expenses_other
}

/**
 * Only four categories carry a hint; every other category returns null, so callers must handle a
 * missing hint.
 */
fun ExpenseCategory.hintId(): Int? = when (this) {
    ExpenseCategory.Insurance -> R.string.expenses_hint_insurance
    ExpenseCategory.Repair -> R.string.expenses_hint_repair
    ExpenseCategory.Supplies -> R.string.expenses_hint_supplies
    ExpenseCategory.Storage -> R.string.expenses_hint_storage
    else -> null
}

/**
 * This is exhaustive like the category titles, so a new grade needs a title string here.
 */
fun FuelGrade.titleId(): Int = when (this) {
    FuelGrade.Ai92 -> R.string.expenses_ai92
    FuelGrade.Ai95 -> R.string.expenses_ai95
    FuelGrade.Ai98 -> R.string.expenses_ai98
    FuelGrade.Ai100 -> R.string.expenses_ai100
    FuelGrade.Diesel -> R.string.expenses_diesel
    FuelGrade.Gas -> R.string.expenses_gas
    FuelGrade.Electric -> R.string.expenses_electric
}

/**
 * The number and unit are joined by a no-break space so they never wrap apart. Electric uses its
 * own short unit. Every other grade, and a null grade, shows liters.
 */
@Composable
fun volumeText(liters: Double, grade: FuelGrade?): String =
    "${ExpenseMoney.decimal(liters)}$nbsp${stringResource(
        if (grade == FuelGrade.Electric) R.string.expenses_electric_short else R.string.expenses_liters_short,
    )}"

/**
 * A place made only of whitespace counts as missing, so the category title is shown instead.
 */
@Composable
fun Expense.title(): String =
    place?.takeIf { it.isNotBlank() } ?: stringResource(category.titleId())

@Composable
fun spreadText(spread: ExpenseSpread, asNote: Boolean = false): String {
    // None returns its plain text directly and skips the wrapping template below. Months uses the
    // count both to pick the plural form and as the formatted number, so a count of 3 selects the
    // plural form for 3 and inserts "3".
    val label = when (spread) {
        ExpenseSpread.None -> return stringResource(R.string.expenses_plain)
        is ExpenseSpread.Months -> pluralStringResource(R.plurals.expenses_months, spread.count, spread.count)
        is ExpenseSpread.Kilometers -> ExpenseMoney.mileage(spread.distance)
    }
    // The same label goes into one of two templates; asNote picks which one.
    return stringResource(if (asNote) R.string.expenses_spread_note else R.string.expenses_spread_on, label)
}

/**
 * Only the selected-state colors are overridden; unselected colors keep the FilterChipDefaults
 * values.
 */
@Composable
fun expenseFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
    selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
)

/**
 * The caller's modifier is applied before fillMaxWidth, and the children are spaced evenly by
 * InUCarSpacing.s.
 */
@Composable
fun ExpenseCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    InUCarCard(modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            content = content,
        )
    }
}

/**
 * Heading semantics let accessibility services jump between sections by heading.
 */
@Composable
fun ExpenseHeading(text: String) = Text(
    inUCarBrandText(text),
    Modifier.semantics { heading() },
    style = InUCarType.heading,
)

/**
 * Stacks a small secondary-colored label above its value.
 */
@Composable
fun ExpenseLine(label: String, value: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Text(
            label,
            color = InUCarPalette.secondaryText,
            style = InUCarType.support,
        )
        Text(value, style = InUCarType.body)
    }
}

@Composable
fun ExpenseQuiet(text: String) = Text(
    inUCarBrandText(text),
    color = InUCarPalette.secondaryText,
    style = InUCarType.support,
)

/**
 * Title, body and action are resource ids resolved here. The action button exists only when action
 * is non-null; otherwise onAction is never attached.
 */
@Composable
fun ExpenseState(
    kind: InUCarStateKind,
    title: Int,
    body: Int,
    action: Int? = null,
    onAction: () -> Unit = {},
) {
    ExpenseCard {
        InUCarState(
            kind = kind,
            title = stringResource(title),
            message = stringResource(body),
            layout = InUCarStateLayout.Card,
            action = action?.let {
                InUCarStateAction(
                    label = stringResource(it),
                    onClick = onAction,
                )
            },
        )
    }
}

/**
 * Uses the Empty kind with no action.
 */
@Composable
fun ExpenseState(title: Int, body: Int) = ExpenseState(
    kind = InUCarStateKind.Empty,
    title = title,
    body = body,
)

/**
 * Uses the Error kind, and the action is required.
 */
@Composable
fun ExpenseState(title: Int, body: Int, action: Int, onAction: () -> Unit) = ExpenseState(
    kind = InUCarStateKind.Error,
    title = title,
    body = body,
    action = action,
    onAction = onAction,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseHeader(
    title: String,
    onBack: () -> Unit,
    backLabel: Int = R.string.expenses_back,
    backEnabled: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Both layouts reuse this one lambda, so the back button looks and behaves the same in each.
    val backButton: @Composable () -> Unit = {
        InUCarButton(
            text = stringResource(backLabel),
            onClick = onBack,
            style = InUCarButtonStyle.Text,
            enabled = backEnabled,
        )
    }

    // Large fonts, or a narrow screen with actions, would crowd the app bar: stack the title below instead.
    if (LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale || (maxWidth < 380.dp && actions != null)) {
        // TopAppBar handles the window insets in the other branch, so this column applies the same
        // insets itself to stay clear of the system bars.
        Column(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(TopAppBarDefaults.windowInsets)
                .padding(horizontal = InUCarSpacing.s),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                backButton()
                if (actions != null) {
                    // weight(1f) takes the width left after the back button and pushes the actions
                    // to the end. For example, at 360dp wide with actions this stacked layout is
                    // used, while at 360dp with no actions and normal font scale the TopAppBar is
                    // used.
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                        content = actions,
                    )
                }
            }
            Text(
                inUCarBrandText(title),
                Modifier
                    .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs)
                    .semantics { heading() },
                style = InUCarType.title,
            )
        }
    } else {
        // TopAppBar needs a non-null actions lambda, so a missing one is replaced by an empty
        // block.
        TopAppBar(
            title = {
                Text(
                    inUCarBrandText(title),
                    Modifier.semantics { heading() },
                    style = InUCarType.title,
                )
            },
            navigationIcon = backButton,
            actions = actions ?: {},
        )
    }
}

/**
 * widthIn caps the column and fillMaxWidth fills up to that cap, while the Box centers it on wide
 * screens. The page inset padding applies inside the cap.
 */
@Composable
fun ExpenseReadingColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxWidth()
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            content = content,
        )
    }

/**
 * The Role.RadioButton role makes accessibility services announce the element as a radio option
 * with its selected state.
 */
fun Modifier.expenseRadio(selected: Boolean, onClick: () -> Unit): Modifier = selectable(
    selected = selected,
    role = Role.RadioButton,
    onClick = onClick,
)

/**
 * Used by volumeText to keep the number and its unit on one line.
 */
private const val nbsp = '\u00A0'
private const val thin = '\u2009'
