package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.reflect.KFunction2
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Turning "perfect" on while marks exist asks for confirmation first.
private fun onPerfectChanged(
    inspection: StudioInspection,
    state: StudioWorkspaceState,
    order: StudioOrder,
    confirmVisible: MutableState<Boolean>,
    perfect: Boolean
) {
    // Turning "perfect" off, or turning it on with no marks, is applied at once.
    if (perfect && inspection.marks.isNotEmpty()) {
        confirmVisible.value = true
    } else {
        state.editInspection(order.id, transform = { it.withPerfect(perfect) })
    }
}

// Accessibility for the car scheme: a description and, when enabled, a click that places a mark in the middle.
private fun SemanticsPropertyReceiver.schemeSemantics(
    description: String,
    clickable: Boolean,
    clickLabel: String,
    onTap: State<KFunction2<Double, Double, Unit>>
) {
    contentDescription = description
    if (clickable) {
        onClick(label = clickLabel) {
            // The accessibility click has no touch point, so it taps the fixed point (0.5, 0.4)
            // instead. The handler is read from the State at click time, so the latest onTap is
            // used even if these semantics were built earlier.
            onTap.value(0.5, 0.4)
            // Returning true reports the action as handled.
            true
        }
    }
}

private fun DrawScope.drawScheme(view: Int, layers: List<*>, inspection: StudioInspection) {
    StudioCarScheme.draw(
        drawContext.canvas.nativeCanvas,
        size.width,
        size.height,
        view,
        layers,
        inspection.marks
    )
}

@Composable
private fun ColumnScope.marksSection(
    inspection: StudioInspection,
    state: StudioWorkspaceState,
    feedback: HapticFeedback,
    pendingId: MutableState<String?>
) {
    Text(stringResource(R.string.sw_act_marks_title, inspection.marks.size), style = InUCarType.heading)
    inspection.marks.forEachIndexed { i, mark ->
        key(mark.id) {
            // The lambda is rebuilt only when feedback, pendingId or the mark changes, so
            // unchanged rows get the same onOpen instance.
            val onOpenMark = remember(feedback, pendingId, mark) {
                { openMark(feedback, pendingId, mark.id) }
            }
            // The number is the 1-based list position, so removing an earlier mark renumbers every
            // mark after it.
            StudioInspectionMarkRow(state = state, mark = mark, number = i + 1, onOpen = onOpenMark)
        }
    }
}

// Confirmed: clear the marks by marking the inspection perfect, then hide the dialog.
private fun confirmPerfect(
    state: StudioWorkspaceState,
    order: StudioOrder,
    confirmVisible: MutableState<Boolean>
) {
    state.editInspection(order.id, transform = { it.withPerfect(true) }) {
        confirmVisible.value = false
    }
}

@Composable
private fun StudioInspectionMarkRow(
    state: StudioWorkspaceState,
    mark: StudioDamageMark,
    number: Int,
    onOpen: () -> Unit
) {
    val type = stringResource(mark.label())
    val description = stringResource(R.string.sw_act_mark_with_type, number, type)
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(InUCarRadius.control))
            .clickable(onClick = onOpen, role = Role.Button)
            .sizeIn(minHeight = InUCarLayout.minimumTarget)
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs)
            .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StudioMarkBadge(number)
        Column(Modifier.weight(1f)) {
            Text(
                type,
                style = InUCarType.heading,
                modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() }
            )
            // An empty note shows no line at all. Long notes are cut to two lines.
            if (mark.note.isNotEmpty()) Text(
                mark.note,
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Only the first photo is shown. A mark without photos shows no thumbnail.
        val photo = mark.photos.firstOrNull()
        // The thumbnail is dropped at large font scales to leave room for the text.
        if (photo != null && LocalDensity.current.fontScale < 1.35f) StudioCarPhoto(
            state.studioAttachment(photo.fileName),
            Modifier.size(52.dp, 40.dp).clearAndSetSemantics { hideFromAccessibility() },
            ContentScale.Crop
        )
    }
}
