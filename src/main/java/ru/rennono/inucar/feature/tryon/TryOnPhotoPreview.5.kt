/*
 * Provides the shared lab screen scaffolding and the local sketch preview steps for try-on.
 * LabLayout frames any lab content in a width-capped scrolling column with a heading, a close
 * button, an optional header action and an offline notice, and LabTargetButtons offers one button
 * per mask point candidate. sketchGenerate starts a background recolour of the frame through
 * renderLocalSketch. It writes the bitmap into caller-owned state and uses another state flag to
 * mark the render as running, while sketchToggleTick writes the toggle state and ticks only on
 * real changes.
 */
package ru.rennono.inucar.feature.tryon

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

// Ticks the haptic only when the sketch toggle actually changes, then stores the new value.
private fun sketchToggleTick(
    enabled: Boolean,
    feedback: HapticFeedback,
    state: MutableState<Boolean>,
) {
    if (state.value != enabled) {
        feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
    }
    state.value = enabled
}

/**
 * Starts the sketch render and returns at once; the caller's states are the only channel for
 * progress and result.
 */
private fun sketchGenerate(
    scope: CoroutineScope,
    effectIncomplete: MutableState<Boolean>,
    generating: MutableState<Boolean>,
    feedback: HapticFeedback,
    projects: TryOnProjects,
    foundry: Film,
    laboratory: LabPhotoFrame,
    level: Double?,
    backdrop: Bitmap?,
    output: MutableState<Bitmap?>,
) {
    // effectIncomplete is raised before launching so the UI sees the render as running straight
    // away; the finally below lowers it whether the render succeeds, throws or is cancelled.
    effectIncomplete.value = true
    generating.value = false
    scope.launch {
        try {
            // renderLocalSketch switches to Dispatchers.Default, so the recolour runs off the
            // calling thread and this assignment happens back in the scope's context. If it
            // throws, output keeps its previous bitmap and the long-press haptic is skipped.
            output.value = renderLocalSketch(projects, foundry, laboratory, level, backdrop)
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
        } finally {
            effectIncomplete.value = false
        }
    }
}

@Composable
fun LabLayout(
    modifier: Modifier,
    title: Int,
    closeLabel: Int,
    close: () -> Unit,
    headerAction: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The canvas fills the space given by the modifier, while the column is capped at
    // contentMaxWidth and centred at the top, so on wide screens the content sits in a middle
    // strip; verticalScroll lets tall content scroll inside that strip.
    InUCarWarmCanvas(modifier.fillMaxSize()) {
        Column(
            Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.pageInset),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        ) {
            // Marking the title as a heading lets accessibility services jump straight to it.
            Text(stringResource(title), Modifier.semantics { heading() }, style = InUCarType.title)
            // FlowRow wraps the close button and any header action onto a new line when the row is
            // too narrow.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                InUCarButton(stringResource(closeLabel), close, style = InUCarButtonStyle.Text)
                headerAction?.invoke()
            }
            // The offline notice sits above content, so every lab screen shows it in the same
            // place while rememberTryOnOffline reports true.
            if (rememberTryOnOffline()) {
                InUCarState(
                    InUCarStateKind.Offline,
                    stringResource(R.string.volna3_lab_offline),
                )
            }
            content()
        }
    }
}

@Composable
fun LabTargetButtons(
    candidates: List<LocalMaskPoint>,
    choose: (LocalMaskPoint) -> Unit,
) {
    // With no candidates nothing is emitted, not even an empty row.
    if (candidates.isEmpty()) return
    val prefix = stringResource(R.string.volna3_lab_vehicle)
    val locale = LocalConfiguration.current.locales[0]
    // Keyed on locale, so the formatter is rebuilt only when the first configured locale changes,
    // and the numbers follow that locale's formatting.
    val integer = remember(locale) { NumberFormat.getIntegerInstance(locale) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        candidates.forEachIndexed { index, candidate ->
            // A single candidate keeps the plain label; several are numbered from 1.
            val label = if (candidates.size == 1) {
                prefix
            } else {
                // The index is zero-based, so with three candidates the labels read prefix 1,
                // prefix 2 and prefix 3.
                prefix + ' ' + integer.format(index + 1)
            }
            // Each button hands back its own candidate object rather than its position in the
            // list.
            InUCarButton(
                label,
                onClick = { choose(candidate) },
                style = InUCarButtonStyle.Secondary,
            )
        }
    }
}

/** The sketch: the frame (or its backdrop) recoloured with the film inside the frame's own mask. */
private suspend fun renderLocalSketch(
    projects: TryOnProjects,
    film: Film,
    frame: LabPhotoFrame,
    coverage: Double?,
    backdrop: Bitmap?,
): Bitmap = withContext(Dispatchers.Default) { recolorLabFrame(backdrop ?: frame.bitmap, frame.bundledMask, film) }
