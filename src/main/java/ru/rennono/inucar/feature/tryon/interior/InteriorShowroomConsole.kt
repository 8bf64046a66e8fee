/*
 * Renders the interior try-on console: a progress strip, a Presets/Kit switch and one editor panel
 * chosen by the current InteriorConsolePanel, which is the preset ribbon, the zone or
 * steering-wheel editor, the stitch editor or the kit summary. Selection and look are hoisted, so
 * the console only reports edits through onSelectionChange and onLookChange and redraws from
 * whatever the caller passes back. Focus moves and scroll-to-anchor requests are queued in
 * remembered state and carried out by LaunchedEffects one frame later, once the target panel
 * exists. Editor state is kept per panel and zone by a saveable state holder, and the selection
 * itself can be saved as a pair of enum names.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSidebarPanel
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Stores a selection as two enum names, panel first and zone second, and restore reads them back
 * by position, so both lambdas must keep the same order. Enum valueOf throws
 * IllegalArgumentException if a saved name no longer matches an entry, for example after an enum
 * constant is renamed.
 */
private val consoleSelectionSaver = listSaver<InteriorConsoleSelection, String>(
    save = { selection -> listOf(selection.panel.name, selection.zone.name) },
    restore = { state ->
        InteriorConsoleSelection(
            panel = InteriorConsolePanel.valueOf(state[0]),
            zone = InteriorConsoleZone.valueOf(state[1]),
        )
    },
)

/**
 * Keeps the console selection across configuration changes and process recreation through
 * consoleSelectionSaver, starting from the default InteriorConsoleSelection().
 */
@Composable
internal fun rememberInteriorConsoleSelection(): MutableState<InteriorConsoleSelection> =
    rememberSaveable(stateSaver = consoleSelectionSaver) {
        mutableStateOf(InteriorConsoleSelection())
    }

/**
 * Stateless console: look and selection come from the caller and every edit goes out through a
 * callback. When enabled is false, both back handlers and the controls are disabled. resultReady
 * only feeds the progress step count, and feedback is drawn last, below the active panel.
 */
@Composable
internal fun InteriorShowroomConsole(
    look: InteriorLook,
    selection: InteriorConsoleSelection,
    photoReady: Boolean,
    enabled: Boolean,
    scroll: ScrollState,
    copy: InteriorConsoleCopy,
    renderSwatch: @Composable (InteriorMaterial, Modifier, Color?, InteriorStitch?) -> Unit,
    onSelectionChange: (InteriorConsoleSelection) -> Unit,
    onLookChange: (InteriorLook) -> Unit,
    modifier: Modifier = Modifier,
    resultReady: Boolean = false,
    feedback: @Composable ColumnScope.() -> Unit = {},
) {
    // The navigation row and the wheel heading register these anchors, and the scroll effect below
    // brings whichever one is requested to the top of the viewport.
    val navigationAnchor = remember { BringIntoViewRequester() }
    val wheelAnchor = remember { BringIntoViewRequester() }
    // The focus targets are crossed on purpose: zoneFocus goes into the zone editor as its
    // stitchFocus, and stitchFocus goes into the stitch editor as doneFocus. Opening stitching
    // focuses the stitch editor, and closing it focuses the zone editor's stitch entry.
    val kitFocus = remember { FocusRequester() }
    val zoneFocus = remember { FocusRequester() }
    val stitchFocus = remember { FocusRequester() }
    val inputMode = LocalInputModeManager.current
    // Holds a requester until the next frame, because the panel that owns it is not composed yet
    // at the moment the selection changes.
    val pendingFocus = remember { mutableStateOf<FocusRequester?>(null) }
    val requestedAnchor = remember { mutableStateOf<ConsoleAnchor?>(null) }
    // A counter and not the anchor itself keys the scroll effect, so asking for the same anchor
    // twice in a row still relaunches it.
    val scrollRequest = remember { mutableIntStateOf(0) }
    // Keeps remembered state for each panel and zone key, so switching panels and coming back
    // restores that editor's local state.
    val stateHolder = rememberSaveableStateHolder()

    // The anchor is written before the counter is bumped, so the relaunched effect reads the new
    // anchor.
    fun scrollTo(anchor: ConsoleAnchor) {
        requestedAnchor.value = anchor
        scrollRequest.intValue += 1
    }

    // Focus is queued only in keyboard mode, so touch input never moves focus. The selection
    // change is reported in every mode.
    fun changePanel(targetSelection: InteriorConsoleSelection, requester: FocusRequester) {
        if (inputMode.inputMode == InputMode.Keyboard) pendingFocus.value = requester
        onSelectionChange(targetSelection)
    }

    // Leaves the stitch panel for the zone editor of the same zone and puts focus back on that
    // editor's stitch entry.
    fun closeStitch() {
        changePanel(selection.edit(selection.zone), zoneFocus)
    }

    // Shows the kit summary again, focuses the Kit chip when using a keyboard, and scrolls the
    // navigation row into view.
    fun returnToKit() {
        changePanel(selection.copy(panel = InteriorConsolePanel.Kit), kitFocus)
        scrollTo(ConsoleAnchor.Navigation)
    }

    // If both back handlers are enabled at once, the dispatcher calls the one registered later,
    // which is returnToKit.
    BackHandler(
        enabled = enabled && selection.panel == InteriorConsolePanel.Stitch,
        onBack = ::closeStitch,
    )
    BackHandler(
        enabled = enabled && selection.highlightedZone == InteriorConsoleZone.Wheel,
        onBack = ::returnToKit,
    )

    // Setting pendingFocus back to null relaunches this effect, but the early return makes that
    // pass do nothing.
    LaunchedEffect(pendingFocus.value) {
        val requester = pendingFocus.value ?: return@LaunchedEffect
        // Wait one frame so the target panel is composed before focusing it.
        withFrameNanos { }
        requester.requestFocus()
        pendingFocus.value = null
    }

    // On first composition the anchor is null, so no scroll happens until scrollTo has been
    // called.
    LaunchedEffect(scrollRequest.intValue) {
        val anchor = requestedAnchor.value ?: return@LaunchedEffect
        val requester = when (anchor) {
            ConsoleAnchor.Navigation -> navigationAnchor
            ConsoleAnchor.Wheel -> wheelAnchor
        }
        // Waits a frame so the target panel has been laid out and its anchor is attached before
        // the scroll is requested.
        withFrameNanos { }
        val viewportHeight = scroll.viewportSize
        if (viewportHeight > 0) {
            // A rect as tall as the viewport and starting at the anchor's top puts the anchor at
            // the top of the visible area. With an 800px viewport the rect is (0, 0, 1, 800).
            // Nothing is requested while the viewport is still unmeasured at zero.
            requester.bringIntoView(Rect(0f, 0f, 1f, viewportHeight.toFloat()))
        }
    }

    InUCarSidebarPanel(modifier.fillMaxWidth().testTag("interior-showroom-console")) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // Shows how many of the three workflow steps are finished, based on the photo, on
            // whether the look has a selection, and on the result.
            InteriorConsoleProgress(
                completed = completedInteriorSteps(photoReady, look.hasSelection, resultReady),
                copy = copy,
            )

            Column(
                Modifier.bringIntoViewRequester(navigationAnchor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Two chips switch between Presets and Kit. Clicking one changes the panel
                // directly, without queuing focus or scrolling. The Presets title comes from copy,
                // while the Kit title is a fixed resource.
                InteriorGrid(
                    options = listOf(InteriorConsolePanel.Presets, InteriorConsolePanel.Kit),
                    columns = 2,
                    minWidth = 112.dp,
                ) { targetPanel, tileModifier ->
                    InteriorChip(
                        title = stringResource(
                            if (targetPanel == InteriorConsolePanel.Presets) copy.presets
                            else R.string.volna3_interior_kit,
                        ),
                        selected = selection.panel == targetPanel,
                        onClick = {
                            onSelectionChange(selection.copy(panel = targetPanel))
                        },
                        modifier = tileModifier
                            .then(
                                if (targetPanel == InteriorConsolePanel.Kit) {
                                    // Only the Kit chip is a focus target, because returnToKit is
                                    // the only path that moves focus here.
                                    Modifier.focusRequester(kitFocus)
                                } else {
                                    Modifier
                                },
                            )
                            .testTag(
                                if (targetPanel == InteriorConsolePanel.Presets) {
                                    "interior-console-presets"
                                } else {
                                    "interior-console-kit"
                                },
                            ),
                        enabled = enabled,
                        showCheck = true,
                    )
                }
            }

            // A null upholstery zone makes the Zone panel show the steering-wheel editor instead
            // of an upholstery editor.
            val expandedZone = selection.zone.upholsteryZone
            when (selection.panel) {
                InteriorConsolePanel.Presets -> {
                    // Each editor sits under its own key, so its remembered state survives while
                    // another panel is shown.
                    stateHolder.SaveableStateProvider("presets") {
                        InteriorPresetRibbon(
                            look = look,
                            enabled = enabled,
                            renderSwatch = renderSwatch,
                            onSelect = { preset ->
                                onLookChange(look.applyPreset(preset))
                            },
                        )
                    }
                }

                InteriorConsolePanel.Zone -> {
                    if (expandedZone == null) {
                        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                            InteriorHeading(
                                stringResource(R.string.volna3_interior_wheel),
                                modifier = Modifier
                                    .bringIntoViewRequester(wheelAnchor)
                                    .testTag("interior-wheel-editor"),
                            )
                            // A look without a wheel is edited starting from
                            // SteeringWheelConfig.standard. Each step change scrolls the wheel
                            // heading into view, and finishing the wheel applies
                            // finishInteriorWheel before going back to the kit.
                            SteeringWheelEditor(
                                config = look.wheel ?: SteeringWheelConfig.standard,
                                enabled = enabled,
                                onChange = { wheel ->
                                    onLookChange(look.copy(wheel = wheel))
                                },
                                onStepChange = { scrollTo(ConsoleAnchor.Wheel) },
                                onFinish = {
                                    onLookChange(look.finishInteriorWheel())
                                    returnToKit()
                                },
                            )
                        }
                    } else {
                        // Keyed by zone id, so each upholstery zone keeps a separate saved editor
                        // state.
                        stateHolder.SaveableStateProvider("zone-${selection.zone.id}") {
                            InteriorZoneEditor(
                                zone = expandedZone,
                                setup = look.setup(expandedZone),
                                enabled = enabled,
                                onOpenStitch = {
                                    changePanel(selection.openStitch(), stitchFocus)
                                },
                                stitchFocus = zoneFocus,
                                copy = copy,
                                renderSwatch = renderSwatch,
                                onChange = { setup ->
                                    onLookChange(look.withZone(expandedZone, setup))
                                },
                            )
                        }
                    }
                }

                // Nothing is drawn in this panel when the selected zone is the wheel or its zone
                // does not support stitching.
                InteriorConsolePanel.Stitch -> {
                    val stitchZone = expandedZone
                    if (stitchZone != null && stitchZone.supportsStitch) {
                        stateHolder.SaveableStateProvider("stitch-${selection.zone.id}") {
                            InteriorStitchEditor(
                                zone = stitchZone,
                                setup = look.setup(stitchZone),
                                enabled = enabled,
                                onDone = ::closeStitch,
                                doneFocus = stitchFocus,
                                copy = copy,
                                onChange = { setup ->
                                    onLookChange(look.withZone(stitchZone, setup))
                                },
                            )
                        }
                    }
                }

                // Reset replaces the whole look with a default InteriorLook(). Editing a zone
                // switches the selection and scrolls the navigation row into view, so the editor
                // opens just below it.
                InteriorConsolePanel.Kit -> InteriorConsoleKit(
                    look = look,
                    enabled = enabled,
                    copy = copy,
                    renderSwatch = renderSwatch,
                    onReset = { onLookChange(InteriorLook()) },
                    onEdit = { zone ->
                        onSelectionChange(selection.edit(zone))
                        scrollTo(ConsoleAnchor.Navigation)
                    },
                )
            }

            // The caller's slot is drawn after the active panel, inside the same spaced column.
            feedback()
        }
    }
}

/**
 * completed counts finished steps, and the label at that index is the active one. With completed =
 * 1 the summary says 1 of 3 with the kit step active. With completed = 3, getOrNull returns null
 * and the completed text is used instead.
 */
@Composable
private fun InteriorConsoleProgress(
    completed: Int,
    copy: InteriorConsoleCopy,
) {
    val labels = listOf(
        stringResource(copy.stepPhoto),
        stringResource(copy.stepKit),
        stringResource(copy.stepResult),
    )
    val activeLabel = labels.getOrNull(completed)
    val summary = if (activeLabel == null) {
        stringResource(copy.progressComplete, completed.toString(), labels.size.toString())
    } else {
        stringResource(copy.progressCurrent, completed.toString(), labels.size.toString(), activeLabel)
    }
    // Child semantics are replaced with the single summary sentence, so screen readers announce
    // progress once, politely, whenever it changes.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .testTag("primerka-workflow-progress")
            .clearAndSetSemantics {
                contentDescription = summary
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        // The steps sit on one row only when the font scale is below the layout threshold and at
        // least 216dp of width is available. Otherwise they stack in a column.
        if (LocalDensity.current.fontScale < InUCarLayout.verticalFontScale && maxWidth >= 216.dp) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    InUCarSpacing.s,
                    Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                labels.forEachIndexed { index, label ->
                    if (index > 0) {
                        // Dividers go only between labels, so three labels get two dividers.
                        HorizontalDivider(
                            Modifier.size(InUCarSpacing.m, 1.dp),
                            color = InUCarPalette.separator,
                        )
                    }
                    ProgressLabel(label = label, index = index, completed = completed)
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                labels.forEachIndexed { index, label ->
                    ProgressLabel(label = label, index = index, completed = completed)
                }
            }
        }
    }
}

@Composable
private fun ProgressLabel(
    label: String,
    index: Int,
    completed: Int,
) {
    // Steps before completed are gold with a check mark, the active step uses the primary color,
    // and later steps are muted. With completed = 2, steps 0 and 1 are checked and step 2 is
    // active.
    val color = when {
        index < completed -> InUCarPalette.gold
        index == completed -> InUCarPalette.primaryText
        else -> InUCarPalette.secondaryText
    }
    Text(
        text = if (index < completed) "✓ $label" else label,
        color = color,
        style = InUCarType.label,
    )
}

@Composable
private fun InteriorPresetRibbon(
    look: InteriorLook,
    enabled: Boolean,
    renderSwatch: @Composable (InteriorMaterial, Modifier, Color?, InteriorStitch?) -> Unit,
    onSelect: (InteriorPreset) -> Unit,
) {
    // selectedIndex is -1 when no preset is applied, so no card is marked.
    InteriorRibbon(
        tag = "interior-preset-ribbon",
        itemCount = InteriorPreset.entries.size,
        selectedIndex = look.preset?.ordinal ?: -1,
    ) { index, compactLayout, availableWidth ->
        val cardWidth = maxOf(116.dp, (availableWidth - InUCarSpacing.l) / 2.5f)
        val option = InteriorPreset.entries[index]
        // The seats finish is the preset's thumbnail. getValue throws NoSuchElementException if a
        // preset has no Seats entry, and checkNotNull below throws if that entry has no material.
        val reference = option.zones().getValue(InteriorZone.Seats)
        val selected = look.preset == option
        InteriorSelectionCard(
            selected = selected,
            onClick = { onSelect(option) },
            modifier = (if (compactLayout) Modifier.fillMaxWidth() else Modifier.width(cardWidth))
                .testTag("interior-preset-${option.name.lowercase()}"),
            enabled = enabled,
            true,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                InteriorFinishSwatch(
                    Modifier.fillMaxWidth().height(InUCarLayout.primaryTarget),
                    selected,
                ) { modifier ->
                    renderSwatch(
                        checkNotNull(reference.material),
                        modifier,
                        reference.color?.let { materialColor(it.rgb) },
                        reference.stitch,
                    )
                }
                // Label text dims together with the card when the console is disabled.
                Text(
                    inUCarBrandText(stringResource(option.label)),
                    color = if (enabled) InUCarPalette.primaryText else InUCarPalette.disabledText,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/**
 * Lists the edited zones as clickable rows under a heading that counts them. Untouched zones are
 * only named in the heading's detail line, and the Reset action there clears the whole look.
 */
@Composable
private fun InteriorConsoleKit(
    look: InteriorLook,
    enabled: Boolean,
    copy: InteriorConsoleCopy,
    renderSwatch: @Composable (InteriorMaterial, Modifier, Color?, InteriorStitch?) -> Unit,
    onReset: () -> Unit,
    onEdit: (InteriorConsoleZone) -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val (editedZones, factoryZones) = interiorKitZones(look)
    val summary = if (editedZones.isEmpty()) stringResource(copy.emptyKit)
    else stringResource(copy.customizedZones, editedZones.size.toString())
    // context.getString is used here because the joinToString transform is not composable, so
    // stringResource cannot be called in it. factoryText stays null when every zone has been
    // edited, which leaves the heading without a detail line.
    val factoryText = factoryZones.takeIf { it.isNotEmpty() }
        ?.joinToString { zone -> context.getString(zone.title) }
        ?.let { stringResource(copy.factoryZones, it) }
    Column(
        Modifier.fillMaxWidth().testTag("interior-summary"),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        InteriorEditorHeading(
            title = summary,
            detail = factoryText,
            action = R.string.volna3_interior_reset,
            actionTag = "interior-reset",
            enabled = enabled,
            onAction = onReset,
        )
        // key(zone) ties each row's remembered state to its zone, so rows keep their state when
        // zones are added to or removed from the list.
        editedZones.forEach { zone ->
            key(zone) {
                val upholsteryZone = zone.upholsteryZone
                val setup = upholsteryZone?.let(look::setup)
                val wheel = look.wheel
                // An edited zone without an upholstery setup is treated as the wheel. checkNotNull
                // throws IllegalStateException if look.wheel is null at that point.
                val zoneText = if (upholsteryZone != null && setup != null) {
                    context.consoleZoneSummary(upholsteryZone, setup, copy.diamondStitch)
                } else {
                    context.consoleWheelSummary(checkNotNull(wheel), copy.zoneMarker)
                }
                HorizontalDivider(color = InUCarPalette.separator)
                Row(
                    Modifier.fillMaxWidth()
                        .testTag("interior-summary-${zone.id}")
                        .clickable(
                            enabled = enabled,
                            role = Role.Button,
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                onEdit(zone)
                            },
                        )
                        .heightIn(min = InUCarLayout.minimumTarget)
                        .padding(vertical = InUCarSpacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (setup != null && upholsteryZone != null) {
                        // A zone edited only for color or stitch still gets a swatch, showing
                        // fabric for the headliner and smooth leather for every other zone.
                        // Stitching is drawn only where the zone supports it.
                        val material = setup.material
                            ?: if (upholsteryZone == InteriorZone.Headliner) InteriorMaterial.Fabric
                            else InteriorMaterial.SmoothLeather
                        InteriorFinishSwatch(Modifier.size(InUCarSpacing.xxxl + InUCarSpacing.xs)) { modifier ->
                            renderSwatch(
                                material,
                                modifier,
                                setup.color?.let { materialColor(it.rgb) },
                                if (upholsteryZone.supportsStitch) setup.stitch else null,
                            )
                        }
                    } else if (wheel != null) {
                        // Maps each grip material to the matching swatch material. The wheel
                        // swatch never shows stitching.
                        val material = when (wheel.grip.material) {
                            GripMaterial.Smooth -> InteriorMaterial.SmoothLeather
                            GripMaterial.Perforated -> InteriorMaterial.PerforatedLeather
                            GripMaterial.Alcantara -> InteriorMaterial.Alcantara
                        }
                        InteriorFinishSwatch(Modifier.size(InUCarSpacing.xxxl + InUCarSpacing.xs)) { modifier ->
                            renderSwatch(
                                material,
                                modifier,
                                materialColor(wheel.grip.color.rgb),
                                null,
                            )
                        }
                    }
                    // The text column takes the remaining width, which pushes the chevron to the
                    // row's end.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(stringResource(zone.title), style = InUCarType.heading)
                        InteriorCaption(zoneText)
                    }
                    // The chevron has no description because the row itself is already announced
                    // as a button.
                    Icon(
                        painterResource(R.drawable.handbook_chevron),
                        null,
                        tint = if (enabled) InUCarPalette.gold else InUCarPalette.disabledText,
                    )
                }
            }
        }
    }
}
