/*
 * Renders the inspection step of a studio order: a title line, a switch that marks the car as
 * perfect, a tappable car scheme for damage marks, a list of placed marks, and the intake and PDF
 * actions. While the inspection flow is active, only a saving heading is shown instead of the
 * editing cards. Editing is allowed only when the workspace has no predictions for the order, and
 * the scheme takes taps only when editing is allowed and the car is not marked perfect. Callbacks
 * go through rememberUpdatedState so that the long-lived pointer handler always reaches the latest
 * marks and handlers.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Kept at top level so that the same lambda instance is passed to the card on every recomposition.
 */
private val placeholderContent: @Composable ColumnScope.() -> Unit = {
    StudioHeading(R.string.sw_saving)
}

@Composable
internal fun StudioInspectionScreen(
    context: Context,
    workspace: StudioWorkspaceState,
    order: StudioOrder,
    book: StudioBook,
    activeFlow: StudioFlow?,
    onIntake: () -> Unit,
    onCompany: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on the order id, so the marks list falls back to closed whenever a different order is
    // shown.
    val marksOpen = remember(order.id) { mutableStateOf(false) }
    // Seeded from the inspection only when the order id changes. Later recompositions for the same
    // order keep whatever value the toggle handler has stored.
    val perfect = remember(order.id) { mutableStateOf(workspace.carInspection(order).isPerfect()) }
    val feedback = LocalHapticFeedback.current
    // Every edit control depends on this. A non-null predictions value locks the switch and the
    // scheme.
    val controlsEnabled = workspace.predictions(order) == null
    val inspection = workspace.carInspection(order)
    StudioOrderPage(modifier = modifier) {
        // Null parts are dropped before joining. If the book has no car for carID, the title shows
        // only the order number, with no separator.
        Text(
            listOfNotNull(orderNumber(context, order), book.car(order.carID)?.summary).joinToString(" · "),
            style = InUCarType.title,
        )
        if (activeFlow == StudioFlow.INSPECTION) {
            StudioCard(content = placeholderContent)
            // Leaves the page content early, so no other cards or buttons are composed while the
            // inspection flow runs.
            return@StudioOrderPage
        }
        StudioCard {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    StudioHeading(R.string.sw_act_perfect)
                    Text(text = stringResource(R.string.sw_act_no_marks_needed), style = InUCarType.support, color = InUCarPalette.secondaryText)
                }
                val label = stringResource(R.string.sw_act_perfect)
                // The checked state is read from the inspection itself, not from the remembered
                // perfect flag.
                Switch(
                    checked = inspection.isPerfect(),
                    onCheckedChange = remember(inspection, perfect, workspace, order) { { given: Boolean ->
                        onPerfectToggled(inspection, workspace, order, perfect, given)
                    } },
                    modifier = Modifier.semantics(false, remember<SemanticsPropertyReceiver.() -> Unit>(label) { {
                        // Reuses the heading text, so accessibility services announce the switch
                        // with the same words as its visible label.
                        contentDescription = label
                    } }),
                    enabled = controlsEnabled,
                )
            }
        }
        StudioCard {
            val marks = StudioCarScheme.titles.map { stringResource(it) }
            val markColor = InUCarPalette.secondaryText
            val argb = markColor.toArgb()
            val schemeTitle = stringResource(R.string.sw_act_scheme)
            val placeAccessTitle = stringResource(R.string.sw_act_place_access)
            // A perfect inspection blocks marking even when controls are otherwise enabled.
            val editable = controlsEnabled && !inspection.isPerfect()
            val placeReference = remember(controlsEnabled, inspection, workspace, order, feedback, marksOpen) {
                placeLatestReference(controlsEnabled, inspection, workspace, order, feedback, marksOpen)
            }
            // The pointer handler below is keyed on Unit and is never restarted, so it reads
            // handlers through these states to see their current values.
            val placeLatest = rememberUpdatedState(placeReference)
            val openReference = remember(feedback, marksOpen) {
                openLatestReference(feedback, marksOpen)
            }
            val openLatestState = rememberUpdatedState(openReference)
            val currentMarks = rememberUpdatedState(inspection.marks)
            // Taps on the scheme place marks only while the inspection can be edited.
            val placeInput = if (editable) Modifier.pointerInput(Unit, remember(currentMarks, openLatestState, placeLatest) {
                interactiveHandler(currentMarks, openLatestState, placeLatest)
            }) else Modifier
            // The width-to-height ratio fixes the scheme's shape. For example, a width of 340
            // gives a height of 390. A perfect inspection dims the whole scheme to 35% opacity.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.8717949f)
                    .alpha(if (inspection.isPerfect()) 0.35f else 1f)
                    .then(placeInput)
                    .semantics(mergeDescendants = false, remember<SemanticsPropertyReceiver.() -> Unit>(schemeTitle, editable, placeAccessTitle, placeLatest) {
                        {
                            placeContentDescription(schemeTitle, editable, placeAccessTitle, placeLatest, this)
                        }
                    }),
                onDraw = remember<DrawScope.() -> Unit>(marks, inspection) { {
                    drawPlaceMarks(argb, marks, inspection, this)
                } },
            )
            // Shows a no-damage notice in place of the placement hint once the car is marked
            // perfect.
            Text(stringResource(if (inspection.isPerfect()) R.string.sw_act_no_damage else R.string.sw_act_place_hint))
        }
        // The marks card appears only after at least one mark exists.
        if (inspection.marks.isNotEmpty()) StudioCard { marksCard(inspection, workspace, feedback, marksOpen, this) }
        InUCarButton(stringResource(R.string.sw_act_intake), onIntake)
        // A blank company name hides the PDF action and offers a route to the company screen
        // instead.
        if (book.company.name.isBlank()) {
            Text(stringResource(R.string.sw_act_company_required))
            InUCarButton(
                stringResource(R.string.sw_company),
                onCompany,
                style = InUCarButtonStyle.Text,
            )
        } else {
            // Disabled while the workspace reports busy, so a second PDF request cannot start from
            // this button meanwhile.
            InUCarButton(
                stringResource(R.string.sw_act_pdf),
                remember(workspace, order) { { workspace.openInspectionPdf(order) } },
                style = InUCarButtonStyle.Secondary,
                enabled = !workspace.busy,
            )
        }
    }
}
