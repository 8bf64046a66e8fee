/*
 * Builds the editor for an accident sketch. A tool menu picks which car, mark or road a touch
 * edits. A template menu replaces the road lines, and asks for confirmation first if lines already
 * exist. The canvas draws the sketch together with any unfinished touch stroke, and accessibility
 * actions and a heading slider for the cars also commit edits. All edit paths read and write one
 * holder, which is recreated whenever a new sketch arrives, so edits made before the next
 * recomposition build on one another instead of on the stale parameter.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The list is indexed by EuroSketchTool ordinal, so its order must follow the enum's declaration
 * order. Reordering either side shows the wrong label, or throws if the lengths differ.
 */
private val toolLabels = listOf(
  R.string.europrotocol_car_a, R.string.europrotocol_car_b,
  R.string.europrotocol_end_a, R.string.europrotocol_end_b,
  R.string.europrotocol_impact, R.string.europrotocol_road
)

@Composable
fun EuroSketchEditor(sketch: EuroSketch, change: (EuroSketch) -> Unit) {
  // Keyed on sketch, so each new sketch from the parent resets the holder. Edits write here at
  // once, so a second edit in the same frame starts from the first one.
  val latestEdit = remember(sketch) { mutableStateOf(sketch) }
  // Long-lived lambdas, such as the pointer handler keyed only on tool and the semantics actions,
  // read the holder through this state, so they see the holder that replaced it after a new
  // sketch.
  val latestEditState = rememberUpdatedState(latestEdit)
  val getLatest = { latestEditState.value.value }
  // The holder is written before change is called, so anything change triggers already reads the
  // updated sketch.
  val onEdit = { updated: EuroSketch -> latestEditState.value.value = updated; change(updated) }
  val onEditState = rememberUpdatedState(onEdit)
  // This section receives the same reader and writer as the rest of the editor, not the raw sketch
  // parameter.
  EuroSchemeSection(getLatest, onEdit)
  val haptic = LocalHapticFeedback.current
  // Saveable, so the chosen tool survives recreation of the screen.
  var tool by rememberSaveable { mutableStateOf(EuroSketchTool.A) }
  var open by remember { mutableStateOf(false) }
  var presetOpen by remember { mutableStateOf(false) }
  var loadedPreset by remember { mutableStateOf<EuroRoadPreset?>(null) }
  // Holds the points of the stroke in progress. Keying it on tool drops any unfinished draft when
  // the tool changes.
  val road = remember(tool) { mutableStateOf(listOf<EuroPoint>()) }
  Box {
    InUCarButton(
      text = stringResource(toolLabels[tool.ordinal]),
      onClick = { open = true },
      style = InUCarButtonStyle.Secondary
    )
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
      EuroSketchTool.entries.forEach { item ->
        DropdownMenuItem(
          text = { Text(stringResource(toolLabels[item.ordinal])) },
          onClick = {
            tool = item
            open = false
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
          }
        )
      }
    }
  }
  Text(
    text = if (tool == EuroSketchTool.Road) stringResource(R.string.europrotocol_sketch_road_hint)
    else stringResource(R.string.europrotocol_sketch_help),
    color = InUCarPalette.secondaryText,
    style = InUCarType.support
  )
  Box {
    InUCarButton(
      text = stringResource(R.string.europrotocol_sketch_templates),
      onClick = { presetOpen = true },
      style = InUCarButtonStyle.Secondary
    )
    DropdownMenu(expanded = presetOpen, onDismissRequest = { presetOpen = false }) {
      EuroRoadPreset.entries.forEach { preset ->
        DropdownMenuItem(
          text = { Text(euroRoadPresetTitle(preset), style = InUCarType.body) },
          onClick = {
            presetOpen = false
            if (getLatest().hasRoadLines) loadedPreset = preset
            else applyPreset(haptic, road, { loadedPreset = null }, { getLatest() }, onEdit, { tool = EuroSketchTool.Road }, preset)
          },
          leadingIcon = { EuroRoadThumbnail(preset) }
        )
      }
    }
  }
  // The dialog stays while loadedPreset is non-null. Cancel clears it, and confirm applies the
  // template, which clears it too.
  loadedPreset?.let { preset ->
    EuroSketchConfirmation(
      stringResource(R.string.europrotocol_sketch_replace_roads),
      stringResource(R.string.europrotocol_cancel),
      { loadedPreset = null },
      { applyPreset(haptic, road, { loadedPreset = null }, { getLatest() }, onEdit, { tool = EuroSketchTool.Road }, preset) }
    )
  }
  val ink = InUCarPalette.primaryText.toArgb()
  val accentInk = InUCarPalette.gold.toArgb()
  // Roads are drawn at 62% opacity of the text colour, so they stay lighter than the cars and
  // marks.
  val roadInk = InUCarPalette.primaryText.copy(alpha = 0.62f).toArgb()
  val sketchLabel = stringResource(R.string.europrotocol_sketch)
  val labelA = stringResource(R.string.europrotocol_role_a)
  val labelB = stringResource(R.string.europrotocol_role_b)
  // These values come from the sketch parameter, so they refresh only after the parent passes the
  // edited sketch back.
  val carStates = euroCarPositions(sketch)
  val centerAction = stringResource(R.string.europrotocol_sketch_center)
  // Offsets are in sketch fractions, with y growing downward. Up is therefore -0.1, a tenth of the
  // sketch height.
  val nudgeActions = listOf(
    stringResource(R.string.europrotocol_sketch_up) to EuroPoint(0.0, -0.1),
    stringResource(R.string.europrotocol_sketch_down) to EuroPoint(0.0, 0.1),
    stringResource(R.string.europrotocol_sketch_left) to EuroPoint(-0.1, 0.0),
    stringResource(R.string.europrotocol_sketch_right) to EuroPoint(0.1, 0.0)
  )
  val draft = road.value
  // A stroke in progress is previewed without being committed. The road tool appends the draft as
  // an extra road, and other tools show their mark at the draft's latest point.
  val display = if (draft.isEmpty()) sketch
  else if (tool == EuroSketchTool.Road) sketch.addRoad(draft)
  else sketch.mark(tool, draft.last())
  val diagramModifier = Modifier
    .fillMaxWidth()
    .height(220.dp)
    .testTag("euro-sketch-diagram")
    .background(InUCarPalette.pressed, RoundedCornerShape(InUCarRadius.small))
    .semantics(mergeDescendants = false) {
      contentDescription = sketchLabel
      stateDescription = carStates
      // Only point tools get accessibility actions, so roads can be drawn by touch alone.
      if (tool != EuroSketchTool.Road) {
        // When the selected mark has not been placed yet, it is treated as sitting at the centre.
        // An Up action on an unplaced mark therefore places it at (0.5, 0.4).
        fun point(edit: EuroSketch) = when (tool) {
          EuroSketchTool.A -> edit.a
          EuroSketchTool.B -> edit.b
          EuroSketchTool.EndA -> edit.endA
          EuroSketchTool.EndB -> edit.endB
          EuroSketchTool.Impact -> edit.impact
          EuroSketchTool.Road -> null
        } ?: EuroPoint(0.5, 0.5)
        customActions = listOf(
          CustomAccessibilityAction(centerAction) {
            commit(change, latestEditState, latestEditState.value.value.mark(tool, EuroPoint(0.5, 0.5)))
            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            true
          }
        ) + nudgeActions.map { (label, offset) ->
          CustomAccessibilityAction(label) {
            // Reading the holder rather than the parameter lets repeated actions add up. Two Right
            // actions from x 0.5 reach 0.7 even if no recomposition runs between them.
            val from = point(latestEditState.value.value)
            commit(change, latestEditState, latestEditState.value.value.mark(
              tool,
              EuroPoint(from.x + offset.x, from.y + offset.y)
            ))
            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            true
          }
        }
      }
    }
    .pointerInput(tool) {
      // Keying pointerInput on tool restarts the gesture loop when the tool changes. An unchanged
      // sketch does not restart it, because the loop reads edits through the updated states.
      EuroSketchEditorPointerHandler(haptic, road, { tool }, latestEditState, onEditState)
    }
  Canvas(modifier = diagramModifier) {
    drawEuroSketch(
      drawContext.canvas.nativeCanvas,
      android.graphics.RectF(0f, 0f, size.width, size.height), display, labelA, labelB,
      ink, accentInk, roadInk, 16.dp.toPx(), 2.dp.toPx()
    )
  }
  // Only the cars have a heading, so the slider appears for tools A and B only.
  if (tool == EuroSketchTool.A || tool == EuroSketchTool.B) {
    val directionLabel = stringResource(R.string.europrotocol_direction)
    val angle = if (tool == EuroSketchTool.A) sketch.angleA else sketch.angleB
    Text(text = "$directionLabel · $angle°")
    // With 71 steps the range 0 to 360 has 73 stops, 5° apart. onValueChange rounds again, so 47.4
    // gives 9.48, rounds to 9, and becomes 45°. The new angle is applied to the holder's sketch.
    Slider(
      value = angle.toFloat(),
      onValueChange = {
        // Snap the heading to 5° steps.
        val snapped = ((it / 5).roundToInt() * 5)
        val edit = latestEditState.value.value
        onEdit(if (tool == EuroSketchTool.A) edit.copy(angleA = snapped) else edit.copy(angleB = snapped))
      },
      valueRange = 0f..360f, steps = 71,
      modifier = Modifier.semantics { contentDescription = directionLabel },
      onValueChangeFinished = { haptic.performHapticFeedback(HapticFeedbackType.Confirm) }
    )
  }
  // Undo removes the most recently added road and appears only while at least one road exists.
  if (sketch.hasRoadLines) {
    InUCarButton(
      stringResource(R.string.europrotocol_undo_line),
      {
        onEdit(latestEditState.value.value.let { edit -> edit.copy(roads = edit.roads.dropLast(1)) })
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
      },
      style = InUCarButtonStyle.Text
    )
  }
  // Each change of the note copies the sketch passed in and hands it straight to change.
  EuroInput(R.string.europrotocol_road_note, sketch.roadNote, true) {
    change(sketch.copy(roadNote = it))
  }
}

/**
 * Does what onEdit does, but takes the holder state as an argument, so the accessibility actions
 * can call it.
 */
private fun commit(
  change: (EuroSketch) -> Unit,
  latestEdit: State<MutableState<EuroSketch>>,
  updated: EuroSketch
) {
  latestEdit.value.value = updated
  change(updated)
}

/**
 * The draft is cleared and the dialog closed first. The template is then applied to the newest
 * sketch, and the tool is switched to Road so drawing can continue on the new layout.
 */
private fun applyPreset(
  haptic: HapticFeedback,
  road: MutableState<List<EuroPoint>>,
  clearLoaded: () -> Unit,
  current: () -> EuroSketch,
  change: (EuroSketch) -> Unit,
  selectRoad: () -> Unit,
  preset: EuroRoadPreset
) {
  road.value = emptyList()
  clearLoaded()
  change(current().withRoadPreset(preset))
  selectRoad()
  haptic.performHapticFeedback(HapticFeedbackType.Confirm)
}

@Composable
private fun euroRoadPresetTitle(preset: EuroRoadPreset): String = when (preset) {
  EuroRoadPreset.Straight -> stringResource(R.string.europrotocol_sketch_straight)
  EuroRoadPreset.Tee -> stringResource(R.string.europrotocol_sketch_t_junction)
  EuroRoadPreset.Crossroads -> stringResource(R.string.europrotocol_sketch_intersection)
  EuroRoadPreset.Roundabout -> stringResource(R.string.europrotocol_sketch_roundabout)
}

@Composable
private fun EuroRoadThumbnail(preset: EuroRoadPreset) {
  val color = InUCarPalette.gold
  Canvas(modifier = Modifier.size(InUCarSpacing.xxxl)) {
    preset.roads.forEach { road ->
      road.zipWithNext().forEach { (start, end) ->
        drawLine(
          color = color,
          start = Offset(start.x.toFloat() * size.width, start.y.toFloat() * size.height),
          end = Offset(end.x.toFloat() * size.width, end.y.toFloat() * size.height),
          strokeWidth = 2.dp.toPx()
        )
      }
    }
  }
}

@Composable
private fun euroCarPositions(sketch: EuroSketch): String {
  val positions = carPositionPercentages(sketch).toTypedArray()
  return stringResource(R.string.europrotocol_sketch_positions, *positions)
}

internal val EuroSketch.hasRoadLines: Boolean get() = roads.isNotEmpty()

// A template replaces the drawn roads; the cars and marks stay.
internal fun EuroSketch.withRoadPreset(preset: EuroRoadPreset): EuroSketch = copy(roads = preset.roads)

// Car A then car B, each as horizontal and vertical percent of the sketch.
internal fun carPositionPercentages(sketch: EuroSketch): List<Int> =
  listOf(sketch.a.x, sketch.a.y, sketch.b.x, sketch.b.y).map { (it * 100).roundToInt() }

/**
 * awaitEachGesture runs one EuroSketchGesture per touch, in a loop. The scope is passed along
 * because the gesture needs the current size of the box to normalise positions.
 */
internal suspend fun PointerInputScope.EuroSketchEditorPointerHandler(
  haptics: HapticFeedback,
  points: MutableState<List<EuroPoint>>,
  tool: () -> EuroSketchTool,
  latestEdit: State<MutableState<EuroSketch>>,
  update: State<(EuroSketch) -> Unit>,
) {
  val scope = this
  awaitEachGesture { EuroSketchGesture(haptics, scope, points, tool, latestEdit, update) }
}

// One touch: a road tool draws the whole drag as a road line, the others place their mark where
// the finger is lifted.
internal suspend fun AwaitPointerEventScope.EuroSketchGesture(
  haptics: HapticFeedback,
  scope: PointerInputScope,
  points: MutableState<List<EuroPoint>>,
  tool: () -> EuroSketchTool,
  latestEdit: State<MutableState<EuroSketch>>,
  update: State<(EuroSketch) -> Unit>,
) {
  // Converts pixels to fractions of the box. 150 px in a 300 px wide box gives x 0.5. A finger
  // dragged outside the box yields values below 0 or above 1.
  fun at(position: Offset) =
    EuroPoint(position.x.toDouble() / scope.size.width, position.y.toDouble() / scope.size.height)
  // The first down is consumed, and the stroke always starts with its point, so the stroke read
  // later is never empty.
  val down = awaitFirstDown()
  down.consume()
  points.value = listOf(at(down.position))
  while (true) {
    // Only the finger that started the gesture is followed. The gesture ends when it lifts or when
    // no change for it is reported.
    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
    if (!change.pressed) break
    change.consume()
    // Each move appends a point, which updates the preview on the canvas while dragging.
    points.value = points.value + at(change.position)
  }
  val stroke = points.value
  // The draft is cleared before committing, so the preview never draws on top of the committed
  // result.
  points.value = emptyList()
  val current = latestEdit.value.value
  val next = if (tool() == EuroSketchTool.Road) current.addRoad(stroke) else current.mark(tool(), stroke.last())
  // An edit that leaves the sketch unchanged, such as placing a mark on its current spot, neither
  // commits nor vibrates.
  if (next != current) {
    update.value(next)
    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
  }
}
