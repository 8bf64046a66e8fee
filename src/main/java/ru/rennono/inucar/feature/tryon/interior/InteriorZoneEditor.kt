/*
 * Composables that edit one interior zone's ZoneSetup: a material ribbon, a colour palette, and an
 * optional stitch panel. InteriorZoneEditor swaps itself for InteriorStitchEditor when its
 * saveable flag is set and the zone supports stitch. If the caller passes onOpenStitch, opening
 * the stitch panel is left to the caller instead. Neither editor keeps the setup itself: every
 * edit builds a new ZoneSetup with copy and hands it up through onChange. Both editors share
 * InteriorEditorHeading for the title row and ZonePalette for colour ribbons, which adds a
 * custom-colour entry for every zone except Headliner.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Shows the material and colour editor for one zone, or the stitch editor in its place. The caller
 * must pass each new ZoneSetup back in as setup, or selections will not appear.
 */
@Composable
internal fun InteriorZoneEditor(
    zone: InteriorZone,
    setup: ZoneSetup,
    enabled: Boolean,
    onOpenStitch: (() -> Unit)? = null,
    stitchFocus: FocusRequester? = null,
    copy: InteriorConsoleCopy? = null,
    renderSwatch: @Composable (InteriorMaterial, Modifier, Color?, InteriorStitch?) -> Unit = { material, swatchModifier, tint, stitch ->
        InteriorTextureSwatch(
            material = material,
            modifier = swatchModifier.fillMaxWidth(),
            color = tint,
            stitch = stitch,
        )
    },
    onChange: (ZoneSetup) -> Unit,
) {
    // Keyed on zone, so moving to another zone starts with the stitch panel closed. Being
    // saveable, an open panel survives configuration changes.
    var stitchEditor by
        rememberSaveable(zone) { mutableStateOf(false) }
    // The flag counts only for zones that support stitch, so a stale true never shows stitch
    // controls for a zone without them.
    if (stitchEditor && zone.supportsStitch) {
        InteriorStitchEditor(
            zone = zone,
            setup = setup,
            enabled = enabled,
            doneFocus = null,
            copy = copy,
            onDone = { stitchEditor = false },
            onChange = onChange,
        )
        // Returning here keeps the material ribbon and palette off screen while the stitch panel
        // is open.
        return
    }

    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // The action reads onOpenStitch?.invoke() ?: run {...}. When the callback is set, invoke
        // returns Unit, which is non-null, so the local flag is left alone. The flag is set only
        // when no callback was given.
        InteriorEditorHeading(
            title = stringResource(zone.label),
            detail = context.consoleZoneSummary(
                zone,
                setup,
                copy?.diamondStitch ?: R.string.volna3_interior_diamond_summary,
            ),
            action = if (zone.supportsStitch) R.string.volna3_interior_stitch else null,
            actionTag = "interior-open-stitch",
            enabled = enabled,
            actionModifier = if (stitchFocus != null) Modifier.focusRequester(stitchFocus) else Modifier,
            onAction = { onOpenStitch?.invoke() ?: run { stitchEditor = true } },
        )
        // The selected index matches by identity (===), so it is -1 when setup.material is null or
        // is not one of the zone's own instances.
        InteriorRibbon(
            tag = "interior-material-ribbon",
            itemCount = zone.materials.size,
            selectedIndex = zone.materials.indexOfFirst { it === setup.material },
        ) { index, compactHeight, _ ->
            val material = zone.materials[index]
            val selected = setup.material === material
            val fullLabel = stringResource(material.label)
            // The short label from copy is used only on fixed-width cards; compact cards show
            // fullLabel instead.
            val label = stringResource(copy?.shortMaterialLabel(material) ?: material.label)
            // Tapping the selected card sets material to null, so each card toggles between
            // selected and cleared.
            InteriorSelectionCard(
                selected = selected,
                onClick = remember(onChange, setup, material, selected) {
                    { onChange(setup.copy(material = if (selected) null else material)) }
                },
                enabled = enabled,
                modifier = Modifier
                    .then(
                        if (compactHeight) {
                            Modifier.fillMaxWidth()
                        } else {
                            // Fixed width for the horizontal ribbon layout; in compact height each
                            // card fills the width.
                            Modifier.width(92.dp)
                        },
                    )
                    .testTag("interior-material-${material.name.replaceFirstChar(Char::lowercaseChar)}")
                    .semantics { contentDescription = fullLabel },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                    // Only the selected card is previewed with the setup's tint and stitch. The
                    // others show the bare material, so a card never implies a colour that is not
                    // chosen.
                    InteriorFinishSwatch(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(InUCarLayout.minimumTarget),
                        selected = selected,
                    ) { swatch ->
                        renderSwatch(
                            material,
                            swatch,
                            if (selected) setup.color?.let { materialColor(it.rgb) } else null,
                            if (selected && zone.supportsStitch) setup.stitch else null,
                        )
                    }
                    // Hidden from accessibility because the card's contentDescription already
                    // carries fullLabel.
                    Text(
                        text = if (compactHeight) fullLabel else label,
                        modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() },
                        color = when {
                            !enabled -> InUCarPalette.disabledText
                            selected -> InUCarPalette.gold
                            else -> InUCarPalette.secondaryText
                        },
                        style = InUCarType.label,
                    )
                }
            }
        }
        // Zones with no colours get no palette at all.
        if (zone.colors.isNotEmpty()) {
            ZonePalette(
                zone = zone,
                color = setup.color,
                forSide = false,
                enabled = enabled,
                onSelect = remember(onChange, setup) {
                    { next: InteriorColor -> onChange(setup.selectShowroomColor(next)) }
                },
            )
        }
    }
}

/**
 * Edits the thread colour and diamond pattern for a zone. For Seats it also edits an optional
 * separate side colour. onDone closes the panel.
 */
@Composable
internal fun InteriorStitchEditor(
    zone: InteriorZone,
    setup: ZoneSetup,
    enabled: Boolean,
    onDone: () -> Unit,
    doneFocus: FocusRequester? = null,
    copy: InteriorConsoleCopy? = null,
    onChange: (ZoneSetup) -> Unit,
) {
    // Base colour for thread previews: the zone colour, or graphite when none is chosen.
    val hull = materialColor(
        when {
            setup.color != null -> setup.color.rgb
            else -> InteriorColor.graphite.rgb
        },
    )
    val threadDetail = stringResource(
        R.string.volna3_interior_thread_label,
        stringResource(setup.stitch.color.label),
    )
    val diamondLabel = copy?.diamondStitch ?: R.string.volna3_interior_diamond_summary
    // With diamond on, the summary joins both parts with " · ", for example the thread label, then
    // " · ", then the diamond label.
    val summary = if (setup.stitch.diamond) {
        "$threadDetail · ${stringResource(diamondLabel)}"
    } else {
        threadDetail
    }
    // With copy, Seats gets its seat-specific title and every other zone the door title. Without
    // copy, the generic stitch label is used.
    val stitchTitle = copy?.let {
        if (zone == InteriorZone.Seats) it.seatStitch else it.doorStitch
    } ?: R.string.volna3_interior_stitch
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        InteriorEditorHeading(
            title = stringResource(stitchTitle),
            detail = summary,
            action = R.string.volna3_interior_done,
            actionTag = "interior-close-stitch",
            enabled = enabled,
            actionModifier = if (doneFocus != null) {
                Modifier.focusRequester(doneFocus)
            } else {
                Modifier
            },
            onAction = onDone,
        )
        // selectedIndex is the thread's ordinal, so item positions must follow
        // InteriorThread.entries order, which the item lambda does.
        InteriorRibbon(
            tag = "interior-stitch-ribbon",
            itemCount = InteriorThread.entries.size,
            selectedIndex = setup.stitch.color.ordinal,
            0.dp,
        ) { index, compactHeight, _ ->
            val option = InteriorThread.entries[index]
            val swatch = option.previewColor(hull)
            // Both stops sit at 0.5, which gives a hard split with no blend: half hull colour and
            // half thread preview, showing a thread that matches its surroundings.
            val brush = if (option == InteriorThread.InTone) {
                Brush.linearGradient(
                    0.5f to hull,
                    0.5f to swatch,
                )
            } else {
                SolidColor(swatch)
            }
            InteriorRibbonColor(
                title = stringResource(
                    R.string.volna3_interior_thread_label,
                    stringResource(option.label),
                ),
                fill = brush,
                selected = setup.stitch.color == option,
                enabled = enabled,
                showTitle = compactHeight,
                modifier = Modifier.testTag("interior-stitch-${option.name.replaceFirstChar(Char::lowercaseChar)}"),
                onSelect = remember(onChange, setup, option) {
                    { onChange(setup.copy(stitch = setup.stitch.copy(color = option))) }
                },
            )
        }
        // Only the diamond flag changes; the thread colour in stitch is kept.
        InteriorToggle(
            title = stringResource(R.string.volna3_interior_diamond),
            value = setup.stitch.diamond,
            onChange = remember(onChange, setup) {
                { value: Boolean -> onChange(setup.copy(stitch = setup.stitch.copy(diamond = value))) }
            },
            modifier = Modifier.testTag("interior-stitch-diamond"),
            enabled = enabled,
        )
        // Only seats offer a separate side colour.
        if (zone == InteriorZone.Seats) {
            HorizontalDivider(color = InUCarPalette.separator)
            // Turning the toggle on sets the side colour from the main colour, or black if there
            // is none. Turning it off sets sideColor to null, which hides the side palette below.
            InteriorToggle(
                title = stringResource(R.string.volna3_interior_side_toggle),
                value = setup.sideColor != null,
                onChange = remember(onChange, setup) {
                    { value: Boolean ->
                        onChange(
                            setup.copy(
                                sideColor = if (value) setup.color ?: InteriorColor.black else null,
                            ),
                        )
                    }
                },
                modifier = Modifier.testTag("interior-side-color-toggle"),
                enabled = enabled,
            )
            // Copied to a local so the null check smart-casts for the palette call.
            val sideColor = setup.sideColor
            if (sideColor != null) {
                ZonePalette(
                    zone = zone,
                    color = sideColor,
                    forSide = true,
                    enabled = enabled,
                    onSelect = remember(onChange, setup) {
                        { color: InteriorColor -> onChange(setup.copy(sideColor = color)) }
                    },
                )
            }
        }
    }
}

/**
 * Title and optional detail caption, with an optional text button. The button gives haptic
 * feedback and then calls onAction.
 */
@Composable
internal fun InteriorEditorHeading(
    title: String,
    detail: String?,
    action: Int?,
    actionTag: String,
    enabled: Boolean,
    actionModifier: Modifier = Modifier,
    onAction: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Takes a modifier so the stacked layout can fill the width and the row layout can give it
    // weight 1, which pushes the button to the end.
    val heading = @Composable { columnModifier: Modifier ->
        Column(
            modifier = columnModifier,
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            InteriorHeading(title)
            detail?.let { InteriorCaption(it) }
        }
    }
    val button = @Composable {
        // A null action renders no button, leaving the heading alone.
        action?.let { label ->
            InUCarButton(
                text = stringResource(label),
                onClick = remember(haptics, onAction) {
                    {
                        // The tick fires before onAction, so it is felt even if the action closes
                        // this panel.
                        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        onAction()
                    }
                },
                modifier = actionModifier.testTag(actionTag),
                style = InUCarButtonStyle.Text,
                enabled = enabled,
            )
        }
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Stack the action below the heading for large text or narrow widths
        if (
            LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale ||
            maxWidth < InUCarLayout.entryMinimumWidth
        ) {
            // Stacked: heading on top at full width, button below.
            Column(verticalArrangement = Arrangement.Top) {
                heading(Modifier.fillMaxWidth())
                button()
            }
        } else {
            // Side by side, with the button centred vertically against the heading block.
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                heading(Modifier.weight(1f))
                button()
            }
        }
    }
}

/**
 * Colour ribbon for a zone's main or side colour. For every zone but Headliner it ends with one
 * custom-colour entry.
 */
@Composable
private fun ZonePalette(
    zone: InteriorZone,
    color: InteriorColor?,
    forSide: Boolean,
    enabled: Boolean,
    onSelect: (InteriorColor) -> Unit,
) {
    // The prefix keeps test tags unique when a main palette and a side palette are both on screen.
    val prefix = if (forSide) "interior-side-color" else "interior-color"
    val colors = zone.colors
    // Headliner is the only zone without a custom-colour entry.
    val customInput = zone != InteriorZone.Headliner
    // A custom colour selects the extra trailing item, at index colors.size. For example, with 5
    // preset colours a custom choice gives index 5 of 6 items. Otherwise the preset is found by
    // equality, giving -1 when none matches.
    val selected = when {
        customInput && color?.tone == InteriorTone.Custom -> colors.size
        else -> colors.indexOfFirst { it == color }
    }
    InteriorRibbon(
        tag = "$prefix-ribbon",
        itemCount = colors.size + if (customInput) 1 else 0,
        selectedIndex = selected,
        0.dp,
    ) { index, compactHeight, _ ->
        if (index < colors.size) {
            val item = colors[index]
            // On side palettes the tone name is wrapped in the side label string.
            val label = stringResource(item.tone.label).let { name ->
                if (forSide) stringResource(R.string.volna3_interior_side_label, name) else name
            }
            InteriorRibbonColor(
                title = label,
                fill = SolidColor(materialColor(item.rgb)),
                selected = color == item,
                enabled = enabled,
                showTitle = compactHeight,
                modifier = Modifier.testTag("$prefix-${item.tone.name.replaceFirstChar(Char::lowercaseChar)}"),
                onSelect = remember(onSelect, item) { { onSelect(item) } },
            )
        } else {
            // The custom entry starts from the current colour's rgb, or black when none is set.
            // Each change wraps the new int with InteriorColor.custom before passing it to
            // onSelect.
            InteriorCustomColor(
                title = stringResource(
                    if (forSide) R.string.volna3_interior_side_custom else R.string.volna3_interior_custom,
                ),
                rgb = (color ?: InteriorColor.black).rgb,
                onChange = remember(onSelect) { { custom: Int -> onSelect(InteriorColor.custom(custom)) } },
                enabled = enabled,
                id = "$prefix-custom",
                compact = true,
                selected = color?.tone == InteriorTone.Custom,
                showTitle = compactHeight,
            )
        }
    }
}
