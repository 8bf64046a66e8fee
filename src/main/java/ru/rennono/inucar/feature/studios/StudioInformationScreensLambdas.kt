/*
 * Composable lambdas for the studio information pages: a tariff comparison table that adapts to
 * the available width, and an intro page with three worked examples. The table lambda measures
 * label text to set one `fitsTable` flag, then passes it to the optional header and to every
 * comparison row, so all rows pick the same layout. The intro lambda picks one or two columns for
 * the order and profit examples and always places the inspection example below them. Both lambdas
 * that read `maxWidth` run inside a `BoxWithConstraints`.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Reads `maxWidth`, so it must run as the content of a `BoxWithConstraints`. Widths are measured
 * in pixels, single line, in the label style, and `valueColumnWidth` is converted to pixels so the
 * two can be compared.
 */
private val comparisonTableLambda: @Composable (BoxWithConstraintsScope.() -> Unit) = {
    val measurer = rememberTextMeasurer()
    val titleWidth = StudioTariff.plans.maxOf {
        // `maxOf` throws on an empty collection, so `StudioTariff.plans` must hold at least one
        // plan.
        measurer.measure(
            stringResource(it.title),
            style = InUCarType.label,
            maxLines = 1
        ).size.width
    }
    val rowTitleWidth = measurer.measure(
        stringResource(R.string.studios_compare_extra),
        style = InUCarType.label,
        maxLines = 1
    ).size.width
    // The table header is shown only when every single-line label fits into one value column.
    val valueColumnWidth = with(LocalDensity.current) { ((maxWidth - 56.dp) / 4.7f).toPx() }
    val fitsTable = maxWidth >= 420.dp && valueColumnWidth >= maxOf(titleWidth, rowTitleWidth)

    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
        // Example: at 480dp, (480 − 56) / 4.7 ≈ 90dp per value column. The header appears only if
        // that width in pixels is at least the widest plan title and the extra-row label. Below
        // 420dp it is never shown.
        if (fitsTable) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = InUCarSpacing.l),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top
            ) {
                // Empty cell with weight 1.7 over the row-title column. The 4.7 divisor above
                // equals 1.7 plus 1 per plan when there are three plans.
                Box(Modifier.weight(1.7f))
                StudioTariff.plans.forEach {
                    // Each plan title is marked as a heading for accessibility services. Its
                    // weight of 1 gives it one value column.
                    Text(
                        stringResource(it.title), modifier = Modifier.weight(1f).semantics { heading() },
                        textAlign = TextAlign.Center, style = InUCarType.label)
                }
            }
        }
        // First row: the try-on count of each plan, in the same order as the header titles.
        StudioComparisonItem(
            R.string.studios_compare_count,
            StudioTariff.plans.map { it.tryons.toString() },
            fitsTable
        )
        studioComparisonSections.forEach { section ->
            StudioHeading(section.title)
            // Coverage values are listed as lite, standard, max. This order must match the header
            // titles for the values to sit under the right plan.
            section.rows.forEach { row ->
                StudioComparisonItem(
                    row.title,
                    listOf(row.coverage.lite, row.coverage.standard, row.coverage.max)
                        .map { stringResource(it) },
                    fitsTable,
                    note = row.note
                )
            }
        }
    }
}

/**
 * Gives the table a full-width constraints scope, which provides its `maxWidth`.
 */
internal val studioPageContentLambda: @Composable (ColumnScope.() -> Unit) = {
    BoxWithConstraints(Modifier.fillMaxWidth(), content = comparisonTableLambda)
}

private val exampleOrderLambda: @Composable ((Modifier) -> Unit) = { modifier ->
    StudioExample(
        R.string.studios_inside_order_title,
        R.string.studios_inside_order_subtitle,
        R.string.studios_inside_order_note,
        listOf(
            R.string.studios_inside_order_1 to studioPrice(95_000, false),
            R.string.studios_inside_order_2 to studioPrice(8_000, false),
            R.string.studios_inside_order_3 to studioPrice(9_000, false),
            R.string.studios_inside_order_4 to studioPrice(112_000, false)
        ),
        modifier
    )
}

private val exampleProfitLambda: @Composable ((Modifier) -> Unit) = { modifier ->
    StudioExample(
        R.string.studios_inside_profit_title,
        R.string.studios_inside_profit_subtitle,
        R.string.studios_inside_profit_note,
        listOf(
            R.string.studios_inside_profit_1 to studioPrice(1_240_000, false),
            R.string.studios_inside_profit_2 to studioPrice(410_000, false),
            R.string.studios_inside_profit_3 to studioPrice(405_000, false),
            R.string.studios_inside_profit_4 to studioPrice(425_000, false)
        ),
        modifier
    )
}

private val exampleInspectionLambda: @Composable ((Modifier) -> Unit) = { modifier ->
    StudioExample(
        R.string.studios_inside_inspection_title,
        R.string.studios_inside_inspection_subtitle,
        R.string.studios_inside_inspection_note,
        listOf(
            R.string.studios_inside_inspection_1 to stringResource(R.string.studios_inside_mileage),
            R.string.studios_inside_inspection_2 to stringResource(R.string.studios_inside_chip),
            R.string.studios_inside_inspection_3 to stringResource(R.string.studios_inside_scratch),
            R.string.studios_inside_inspection_4 to stringResource(R.string.studios_inside_signatures)
        ),
        modifier
    )
}

internal val introPageLambda: @Composable (ColumnScope.() -> Unit) = {
    StudioSecondaryText(R.string.studios_inside_intro)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Example: 640dp at font scale 1.0 gives two columns. The same width at scale 1.3, or any
        // width below 610dp, stacks the cards.
        val twoColumns = maxWidth >= 610.dp && LocalDensity.current.fontScale <= 1.15f
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l)) {
            if (twoColumns) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                    verticalAlignment = Alignment.Top
                ) {
                    // Equal weights split the row width evenly between the two example cards.
                    exampleOrderLambda(Modifier.weight(1f))
                    exampleProfitLambda(Modifier.weight(1f))
                }
            } else {
                // When stacked, the cards get a plain `Modifier`, because `weight` is only
                // available inside a `Row` or `Column` scope.
                exampleOrderLambda(Modifier)
                exampleProfitLambda(Modifier)
            }
            // The inspection example pairs its rows with text resources rather than prices. It is
            // always placed full-width below the other two.
            exampleInspectionLambda(Modifier)
        }
    }
}
