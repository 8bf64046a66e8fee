/*
 * Shows a saved paint choice as a full-width card. The card has a heading, then a row with a
 * colour swatch on the left and three lines of text on the right. All values come from the given
 * PaintSelection, and the labels come from string resources.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Stateless: it reads the selection and keeps no state of its own, so it redraws whenever the
 * caller passes a new selection.
 */
@Composable
internal fun SavedPaintCard(selection: PaintSelection) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            HandbookHeading(stringResource(R.string.handbook_paint_saved_title))
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The swatch has a fixed 48 dp size, so the row's height is at least that even
                // when the text is short.
                PaintSwatch(hex = selection.displayHex, size = 48.dp)
                // weight(1f) lets the text column take all the width the swatch leaves, so long
                // names wrap instead of pushing the swatch away.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                ) {
                    Text(
                        text = paintTitle(selection.manufacturer, selection.code),
                        style = InUCarType.heading,
                    )
                    Text(text = selection.name)
                    HandbookSupporting(
                        text = stringResource(
                            if (selection.origin == PaintOrigin.manual) {
                                R.string.handbook_paint_origin_manual
                            } else {
                                R.string.handbook_paint_origin_catalog
                            },
                        ),
                    )
                }
            }
        }
    }
}
