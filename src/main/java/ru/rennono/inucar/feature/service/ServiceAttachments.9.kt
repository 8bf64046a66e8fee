package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.IntrinsicSize
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Header with the done button and the service name. On narrow widths or large font scales the
 * button is stacked above the title; otherwise both sit in one row and the title takes the rest
 * of the width.
 */
@Composable
private fun ServicePreviewHeader(name: String, close: () -> Unit) {
    val feedback = LocalHapticFeedback.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(InUCarSpacing.m)) {
        // Either condition stacks the header: a font scale of 1.3 on a wide screen keeps one row,
        // while 1.35 or more always stacks.
        val stackHeader = maxWidth < InUCarLayout.entryMinimumWidth ||
            LocalDensity.current.fontScale >= 1.35f
        val done = @Composable {
            InUCarButton(
                text = stringResource(R.string.service_done),
                onClick = remember(feedback, close) { {
                    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                    close()
                } },
                modifier = Modifier.width(IntrinsicSize.Max),
            )
        }
        // The title takes a modifier because weight exists only in RowScope; the stacked layout
        // passes a plain Modifier.
        val title = @Composable { modifier: Modifier ->
            Text(
                text = name,
                modifier = modifier.semantics { heading() },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = InUCarType.title,
            )
        }

        if (stackHeader) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // The button comes before the title in both layouts, so reading and focus order
                // match.
                done()
                title(Modifier)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                done()
                // The row measures the button first, and weight(1f) gives the title only the width
                // left over.
                title(Modifier.weight(1f))
            }
        }
    }
}
