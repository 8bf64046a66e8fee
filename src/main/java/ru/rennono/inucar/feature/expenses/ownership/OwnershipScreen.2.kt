/*
 * Compose layout pieces: a width-capped reading column, a full-width card and a label-over-value
 * pair. Each stacks its children vertically with a design spacing step, going from m between
 * column items to s inside a card and xs between a label and its value, so nesting them gives a
 * consistent hierarchy.
 */
package ru.rennono.inucar.feature.expenses.ownership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Колонка чтения: центрирует содержимое и ограничивает ширину [InUCarLayout.contentMaxWidth].
 */
@Composable
fun OwnershipReadingColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer Box spans the full width so the inner column can sit centred once the screen is
    // wider than the cap.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills narrow screens but stops at the
        // maximum on wide ones; pageInset padding then applies inside that width.
        Column(
            modifier = Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxWidth()
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

@Composable
fun OwnershipCard(content: @Composable ColumnScope.() -> Unit) {
    InUCarCard(Modifier.fillMaxWidth()) {
        // This Column supplies the s-step spacing between card children and gives callers
        // ColumnScope.
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

@Composable
internal fun OwnershipValue(
    label: String,
    value: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is drawn in the secondary text colour, so it reads as quieter than the value
        // below it.
        Text(label, color = InUCarPalette.secondaryText, style = InUCarType.label)
        Text(value, style = InUCarType.dataMedium)
    }
}
