/*
 * Builds the Compose screens for the studio information pages on top of one shared page scaffold:
 * a header with a back button, a scrolling body and an optional pinned footer. Small building
 * blocks (an info card, headings, secondary text, a clickable tile and a generic dropdown chooser)
 * make up the tariff, comparison and "inside" screens. The screens keep no data of their own. The
 * chosen tariff comes in from the caller and every choice goes back out through callbacks. The
 * only local state is the dropdown's open flag. Two layouts switch shape based on the available
 * width and the font scale.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Scaffold shared by every screen below. The title is a string resource id, and the body runs in a
 * scrolling column with the back button and title at its top.
 */
@Composable
fun StudioPageLayout(
    title: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyboard insets are applied only when there is a footer, so the pinned footer rises above
    // the keyboard; without a footer the body is left as is.
    Column(if (footer == null) modifier else modifier.imePadding()) {
        // weight(1f) gives the scrolling column the height left over after the footer. This keeps
        // the footer on screen however long the content grows.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.m),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                InUCarButton(stringResource(R.string.studios_back), onBack, style = InUCarButtonStyle.Text)
                // The title takes the rest of the row so long titles wrap instead of pushing the
                // back button away, and heading semantics lets screen readers jump to it.
                Text(
                    inUCarBrandText(stringResource(title)),
                    Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = InUCarType.title,
                )
            }
            // Content runs in the scrolling column's scope, so its children get the same spacing
            // as the header row.
            content()
        }
        // The divider and footer box exist only when a footer is passed; otherwise the scrolling
        // column fills the whole layout.
        if (footer != null) {
            HorizontalDivider(color = InUCarPalette.separator)
            Box(Modifier.fillMaxWidth().padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.s)) {
                footer()
            }
        }
    }
}

/**
 * Full-width card whose children are stacked with small, even spacing; it is used as the container
 * for most blocks on these screens.
 */
@Composable
fun StudioInfoCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    InUCarCard(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s), content = content)
    }

/**
 * Marks the text as a heading for accessibility, unlike the plain secondary text below.
 */
@Composable
fun StudioHeading(label: Int) =
    Text(inUCarBrandText(stringResource(label)), Modifier.semantics { heading() }, style = InUCarType.heading)

@Composable
fun StudioSecondaryText(label: Int) =
    Text(inUCarBrandText(stringResource(label)), color = InUCarPalette.secondaryText, style = InUCarType.support)

/**
 * The whole card is the click target and is announced with the Button role, with the caption shown
 * under the title.
 */
@Composable
fun StudioTile(title: Int, caption: Int, onClick: () -> Unit) {
    InUCarCard(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            Text(inUCarBrandText(stringResource(title)), style = InUCarType.heading)
            StudioSecondaryText(caption)
        }
    }
}

/**
 * Generic chooser. title maps each option to a string resource id, and the button shows
 * title(selection). Choosing an option only calls onSelect, so the caller must pass back the new
 * selection for the button text to change.
 */
@Composable
fun <T> StudioChoiceMenu(
    label: Int,
    options: List<T>,
    selection: T,
    title: (T) -> Int,
    onSelect: (T) -> Unit,
    enabled: Boolean = true,
) {
    // Open flag kept per call site; it resets to closed whenever this composable leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        StudioSecondaryText(label)
        Box {
            InUCarButton(
                stringResource(title(selection)),
                { expanded = true },
                Modifier.fillMaxWidth(),
                InUCarButtonStyle.Secondary,
                enabled,
            )
            // Dismissing by tapping outside closes the menu without calling onSelect.
            DropdownMenu(expanded, { expanded = false }) {
                // Each item closes the menu before reporting the choice. The selected semantics
                // compares by equality, so if options held duplicates, every equal entry would be
                // marked selected.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(stringResource(title(option))) },
                        onClick = { expanded = false; onSelect(option) },
                        modifier = Modifier.semantics { selected = option == selection },
                    )
                }
            }
        }
    }
}

/**
 * Shows the given tariff and reports chip or menu choices through onSelect. Comparison and trial
 * request go out through onCompare and onRequest, and the displayed tariff changes only when the
 * caller recomposes with a new one.
 */
@Composable
fun StudioTariffsScreen(
    tariff: StudioTariff,
    onSelect: (StudioTariff) -> Unit,
    onCompare: () -> Unit,
    onRequest: (StudioTariff) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) =
    StudioPageLayout(R.string.studios_pro, onBack, modifier) {
        Text(stringResource(R.string.studios_tariffs_headline), Modifier.semantics { heading() }, style = InUCarType.title)
        StudioSecondaryText(R.string.studios_tariffs_subtitle)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Compact when the width is under 310dp or the font scale exceeds 1.25. For example,
            // 360dp at scale 1.3 is compact, and so is 300dp at scale 1.0, while 360dp at scale
            // 1.0 shows chips.
            val compactTariffs = maxWidth < 310.dp || LocalDensity.current.fontScale > 1.25f
            if (compactTariffs) {
                StudioChoiceMenu(R.string.studios_tariff, StudioTariff.plans, tariff, StudioTariff::title, onSelect)
            } else {
                // Each chip takes weight 1, so the plans split the row equally; a chip is selected
                // when its plan equals the current tariff.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
                    StudioTariff.plans.forEach { plan ->
                        FilterChip(
                            tariff == plan,
                            { onSelect(plan) },
                            { Text(stringResource(plan.title)) },
                            Modifier.weight(1f),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = InUCarPalette.gold,
                                selectedLabelColor = InUCarPalette.onAccent,
                            ),
                        )
                    }
                }
            }
        }
        // Card content comes entirely from the current tariff: its audience line, its try-on count
        // formatted into a template, then one row per feature.
        StudioInfoCard {
            Text(inUCarBrandText(stringResource(tariff.audience)), color = InUCarPalette.gold, style = InUCarType.stamp)
            Text(stringResource(R.string.studios_tariffs_tryons, tariff.tryons), color = InUCarPalette.gold)
            HorizontalDivider(color = InUCarPalette.separator)
            tariff.features.forEach {
                StudioTariffFeature(it)
            }
        }
        StudioTile(R.string.studios_compare, R.string.studios_compare_caption, onCompare)
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The button is capped at 420dp and centred by the column on wide screens. It sends
            // the currently shown tariff.
            InUCarButton(stringResource(R.string.studios_trial_request), { onRequest(tariff) }, Modifier.widthIn(max = 420.dp).fillMaxWidth())
            StudioSecondaryText(R.string.studios_trial_request_note)
        }
    }

/**
 * One feature row. The mark is hidden from accessibility so only the label is read.
 */
@Composable
private fun StudioTariffFeature(label: Int) =
    Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s), verticalAlignment = Alignment.Top) {
        Text(stringResource(R.string.studios_mark_done), Modifier.semantics { hideFromAccessibility() }, color = InUCarPalette.gold)
        Text(stringResource(label), Modifier.weight(1f))
    }

/**
 * Every values list is positional: its n-th entry belongs to the n-th entry of StudioTariff.plans.
 */
@Composable
fun StudioCompareScreen(onBack: () -> Unit, modifier: Modifier = Modifier) =
    StudioPageLayout(R.string.studios_compare, onBack, modifier) {
        // The audience row uses the list form, so each value is shown as its own line rather than
        // squeezed into a table cell.
        StudioComparisonItem(R.string.studios_compare_audience, listOf("Одна студия", "2–5 точек контроля", "Группа точек"), table = false)
        StudioComparisonItem(R.string.studios_tariff_partner, listOf("120", "330", "1200"), table = true, note = R.string.studios_tariffs_main_limit)
        StudioComparisonItem(R.string.studios_tariff_price, listOf("Индивидуально", "Индивидуально", "Индивидуально"), table = true, note = R.string.studios_tariffs_price)
        StudioComparisonItem(R.string.studios_tariff_branches, listOf("1 точка", "До 5 точек", "До 12 точек, выше — отдельно"), table = true)
        StudioComparisonItem(R.string.studios_tariff_seats, listOf(stringResource(R.string.studios_tariffs_seats_one), stringResource(R.string.studios_tariffs_seats_small), stringResource(R.string.studios_tariffs_seats_large)), table = true, note = R.string.studios_tariffs_seats)
        StudioComparisonItem(R.string.studios_tariff_models, listOf(stringResource(R.string.studios_tariffs_models_start), stringResource(R.string.studios_tariffs_models_pro), stringResource(R.string.studios_tariffs_models_premium)), table = true)
        StudioComparisonItem(R.string.studios_tariff_photo, listOf(stringResource(R.string.studios_tariffs_photo_start), stringResource(R.string.studios_tariffs_photo_pro), stringResource(R.string.studios_tariffs_photo_premium)), table = true, note = R.string.studios_tariffs_photo_note)
        StudioComparisonItem(R.string.studios_tariff_managers, listOf("1", "До 5", stringResource(R.string.studios_tariffs_managers_scope)), table = true)
    }

/**
 * zip stops at the shorter list. Extra values are dropped, and if values are short, the remaining
 * plans get no cell or line.
 */
@Composable
internal fun StudioComparisonItem(title: Int, values: List<String>, table: Boolean, note: Int? = null) =
    StudioInfoCard {
        if (table) {
            // Merging descendants makes a screen reader treat the whole table row as one element.
            Row(
                Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title column has weight 1.7 against 1 per value. With three values it gets
                // about 1.7/4.7, roughly 36%, of the width left after spacing.
                Column(Modifier.weight(1.7f)) {
                    Text(stringResource(title))
                    note?.let { StudioSecondaryText(it) }
                }
                StudioTariff.plans.zip(values).forEach { (plan, value) ->
                    val description = stringResource(R.string.studios_compare_value, stringResource(plan.title), value)
                    // The bare value, such as "120", is replaced for screen readers by a
                    // description that pairs it with its plan's title, since the visual column
                    // header is not part of this row.
                    Text(value, Modifier.weight(1f).clearAndSetSemantics {
                        contentDescription = description
                    }, textAlign = TextAlign.Center, style = InUCarType.label)
                }
            }
        } else {
            // List form: a heading, an optional note, then one full line per plan that combines
            // the plan title with its value.
            StudioHeading(title)
            note?.let { StudioSecondaryText(it) }
            StudioTariff.plans.zip(values).forEach { (plan, value) ->
                Text(stringResource(R.string.studios_compare_value, stringResource(plan.title), value))
            }
        }
    }

/**
 * Three before/after examples. The first uses literal row values and the others use string
 * resources, but all share the same card layout.
 */
@Composable
fun StudioInsideScreen(onBack: () -> Unit, modifier: Modifier = Modifier) =
    StudioPageLayout(R.string.studios_inside, onBack, modifier) {
        Text(stringResource(R.string.studios_inside_subtitle), color = InUCarPalette.secondaryText, style = InUCarType.label)
        StudioExample(R.string.studios_inside_interior, R.string.studios_inside_interior_note, R.string.studios_inside_interior_result, listOf(R.string.studios_inside_before to "Заводской салон (фабричная отделка)", R.string.studios_inside_after to "Интерьер студии (отделка студией)"))
        StudioExample(R.string.studios_inside_paint_external, R.string.studios_inside_paint_external_note, R.string.studios_inside_paint_result, listOf(R.string.studios_inside_before to stringResource(R.string.studios_inside_paint_external_before), R.string.studios_inside_after to stringResource(R.string.studios_inside_paint_external_after)))
        StudioExample(R.string.studios_inside_paint_internal, R.string.studios_inside_paint_internal_note, R.string.studios_inside_paint_result, listOf(R.string.studios_inside_before to stringResource(R.string.studios_inside_paint_internal_before), R.string.studios_inside_after to stringResource(R.string.studios_inside_paint_internal_after)))
    }

/**
 * Card with an example caption, heading, subtitle, label/value rows and a closing note.
 */
@Composable
internal fun StudioExample(title: Int, subtitle: Int, note: Int, rows: List<Pair<Int, String>>, modifier: Modifier = Modifier) =
    StudioInfoCard(modifier) {
        StudioSecondaryText(R.string.studios_inside_example)
        StudioHeading(title)
        StudioSecondaryText(subtitle)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Rows stack label over value when the width is under 250dp or the font scale exceeds
            // 1.25, and sit side by side otherwise.
            val stacked = maxWidth < 250.dp || LocalDensity.current.fontScale > 1.25f
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                rows.forEachIndexed { index, (label, value) ->
                    val final = index == rows.lastIndex
                    if (final) HorizontalDivider(color = InUCarPalette.separator)
                    // Each row is merged for accessibility so its label and value are read
                    // together.
                    val rowModifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}
                    val color = if (final) InUCarPalette.gold else InUCarPalette.primaryText
                    val weight = if (final) FontWeight.SemiBold else FontWeight.Normal
                    if (stacked) {
                        Column(rowModifier) {
                            Text(stringResource(label))
                            Text(value, color = color, fontWeight = weight)
                        }
                    } else {
                        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.Top) {
                            Text(stringResource(label), Modifier.weight(1f))
                            // The value gets weight 0.75 against the label's 1 but with
                            // fill=false, so it shrinks to its text when short. It is aligned to
                            // the end edge.
                            Text(value, Modifier.weight(.75f, fill = false), color = color, fontWeight = weight, textAlign = TextAlign.End)
                        }
                    }
                }
            }
        }
        // The note closes the card below all rows, whichever layout was chosen.
        StudioSecondaryText(note)
    }
