/*
 * Builds the garage header, which puts a back button and a brand-styled heading either stacked or
 * side by side, and a thin loading bar. The header reads its available width and the font scale,
 * then places the same button and title lambdas in a Column or a Row. Tapping back gives haptic
 * feedback before calling the caller's onBack.
 */
package ru.rennono.inucar.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSkeleton
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

@Composable
fun GarageDesignHeader(
    title: Int,
    onBack: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Stack vertically on narrow screens or with large font scales.
        val entryLayout = maxWidth < InUCarLayout.entryMinimumWidth ||
            LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
        val haptic = LocalHapticFeedback.current
        // Both layouts call these shared lambdas, so they show the same button. remember, keyed on
        // haptic and onBack, keeps the click lambda until either of them changes.
        val backButton = @Composable {
            InUCarButton(
                text = stringResource(R.string.back),
                onClick = remember(haptic, onBack) {
                    {
                        // The feedback runs before onBack, so it still happens if onBack leaves
                        // this screen.
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onBack()
                    }
                },
                style = InUCarButtonStyle.Text,
            )
        }
        // The caller passes the modifier so each container can size the title. heading() lets
        // accessibility services treat it as a section heading.
        val titleText = @Composable { titleModifier: Modifier ->
            Text(
                inUCarBrandText(stringResource(title)),
                titleModifier.semantics { heading() },
                style = InUCarType.title,
            )
        }
        if (entryLayout) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                backButton()
                titleText(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                backButton()
                // weight is only available inside RowScope. Here the title takes the width left
                // after the back button and the s spacing.
                titleText(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun GarageLoadingSkeleton(modifier: Modifier = Modifier) {
    // The Indeterminate range info lets accessibility services report a busy indicator that has no
    // progress value.
    InUCarSkeleton(
        modifier
            .fillMaxWidth()
            .height(InUCarSpacing.xs)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate },
        InUCarSpacing.xs,
    )
}
