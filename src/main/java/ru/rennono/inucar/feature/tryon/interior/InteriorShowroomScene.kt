/*
 * Draws an interior try-on showroom card: a cabin drawing with darkening overlays, tappable zone
 * tags, and either a photo prompt or a photo thumbnail. When a photo exists, typography is normal
 * and the card is wide enough, the tags float over the artwork at their anchor fractions.
 * Otherwise a column stacks the prompt or thumbnail above two compact tag rows. On API 31 and up,
 * without increased contrast, the artwork is recorded into a graphics layer plus a blurred copy,
 * and each tag paints the part of that blur behind it. Tag clicks and artwork taps share one
 * handler, which does nothing while locked.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlin.math.roundToInt
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSidebarPanel
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast
import ru.rennono.inucar.ui.shell.inUCarShowroomGlass

/**
 * Width-to-height ratio of the artwork. The anchored layout uses it as its aspect ratio. The
 * column layout uses it as a minimum height: a 348dp wide card gets at least 300dp.
 */
private const val ShowroomAspect = 1.16f
/**
 * Fractions of the box's width and height for each zone. The list is used for anchored tag
 * placement, for tap hit-testing and for compact row order. AnchoredShowroomTags pairs its
 * placeables with this list by index, so the order of entries drives both emission and placement.
 */
internal val showroomAnchors =
    listOf(
        ShowroomAnchor(InteriorShowroomZone.Headliner, horizontalAlignment = 0.76f, verticalAlignment = 0.10f),
        ShowroomAnchor(InteriorShowroomZone.Wheel, horizontalAlignment = 0.22f, verticalAlignment = 0.40f),
        ShowroomAnchor(InteriorShowroomZone.Decor, horizontalAlignment = 0.69f, verticalAlignment = 0.44f),
        ShowroomAnchor(InteriorShowroomZone.Doors, horizontalAlignment = 0.16f, verticalAlignment = 0.76f),
        ShowroomAnchor(InteriorShowroomZone.Seats, horizontalAlignment = 0.73f, verticalAlignment = 0.73f),
    )
/**
 * The first three anchors form the top compact row and the remaining two form the second.
 */
private val compactShowroomRows =
    listOf(
        showroomAnchors.take(3),
        showroomAnchors.drop(3),
    )

@Composable
fun InteriorShowroomScene(
    look: InteriorLook,
    selectedZone: InteriorShowroomZone?,
    photo: Bitmap?,
    photoActionsEnabled: Boolean,
    locked: Boolean,
    copy: InteriorShowroomCopy,
    onSelect: (InteriorShowroomZone) -> Unit,
    onCamera: () -> Unit,
    onLibrary: () -> Unit,
    onReplacePhoto: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hapticFeedback = LocalHapticFeedback.current
    val currentOnSelect by rememberUpdatedState(onSelect)
    val increasedContrast = LocalInUCarIncreasedContrast.current
    val shape = RoundedCornerShape(InUCarRadius.large)
    val density = LocalDensity.current
    // Large font scales force the column layout and also stack the prompt buttons and tag rows
    // vertically.
    val tallTypography = density.fontScale >= InUCarLayout.verticalFontScale
    // The blur relies on BlurEffect, a RenderEffect that needs API 31 (S). With increased contrast
    // or on older devices the backdrop is null, and tags fall back to plain glass.
    val backdrop =
        if (increasedContrast || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            null
        } else {
            val source = rememberGraphicsLayer()
            val blurred = rememberGraphicsLayer()
            val radius = with(density) { InUCarSpacing.m.toPx() }
            // Keyed on both layers and the pixel radius, so the render effect is reassigned only
            // when one of them changes, for example after a density change.
            remember(source, blurred, radius) {
                blurred.renderEffect = BlurEffect(radius, radius, TileMode.Clamp)
                ShowroomBackdrop(source, blurred)
            }
        }
    // Rebuilt only when the haptics instance or the lock changes. The caller's latest onSelect is
    // read through currentOnSelect, so a new lambda from the caller needs no new closure. While
    // locked, calls are ignored with no haptic tick.
    val onSelectedZone = remember(hapticFeedback, locked) {
        { zone: InteriorShowroomZone ->
            if (!locked) {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
                currentOnSelect(zone)
            }
        }
    }
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(InUCarPalette.stage)
            .border(1.dp, InUCarPalette.entryBorder(increasedContrast), shape)
            .semantics { isTraversalGroup = true }
            .testTag("interior-showroom-scene"),
    ) {
        // pointerInput(Unit) never restarts its gesture block, so the tap handler reads the newest
        // selection closure through this state rather than the one captured at first composition.
        val currentOnSelectedZone by rememberUpdatedState(onSelectedZone)
        // matchParentSize lets the artwork fill whatever size the column or anchored layout gives
        // the box, without taking part in sizing it.
        val artworkModifier = Modifier
            .matchParentSize()
            .recordShowroomBackdrop(backdrop)
        ShowroomArtwork(
            look = look,
            selectedZone = selectedZone,
            hasPhoto = photo != null,
            modifier = artworkModifier.then(
                if (locked) {
                    Modifier
                } else {
                    // Outside the locked state, the artwork has no distance cutoff, so every tap
                    // selects some zone. Example in a 400×345 px box: a tap at (100, 150) is 288
                    // px² from the Wheel anchor at (88, 138), far closer than any other anchor.
                    Modifier.pointerInput(Unit) {
                        // Taps on the artwork select the zone whose anchor lies closest.
                        detectTapGestures { position ->
                            val nearest = showroomAnchors.minByOrNull { anchor ->
                                (Offset(size.width * anchor.horizontalAlignment, size.height * anchor.verticalAlignment) - position)
                                    .getDistanceSquared()
                            }
                            // minByOrNull returns null only for an empty anchor list.
                            if (nearest != null) currentOnSelectedZone(nearest.zone)
                        }
                    }
                },
            ),
        )
        // Both layouts share this tag factory, so selection, enablement and the state label stay
        // consistent between them.
        val tag: @Composable (InteriorShowroomZone) -> Unit = { zone ->
            ShowroomTag(
                zone = zone,
                look = look,
                selected = zone == selectedZone,
                enabled = !locked,
                changedLabel = copy.changed,
                backdrop = backdrop,
                onClick = { onSelectedZone(zone) },
            )
        }
        // Emits nothing when there is no photo.
        val thumbnail: @Composable () -> Unit = {
            photo?.let {
                ShowroomPhotoThumbnail(
                    photo = it,
                    title = copy.replace,
                    enabled = photoActionsEnabled && !locked,
                    onClick = onReplacePhoto,
                )
            }
        }
        val compactEntryLayout = maxWidth < InUCarLayout.entryMinimumWidth
        // The column layout is used when any one of three conditions holds: there is no photo, the
        // font scale is large, or the card is narrower than the entry minimum. Only the remaining
        // case uses anchored tags.
        if (photo == null || tallTypography || compactEntryLayout) {
            // SpaceBetween pins the prompt or thumbnail to the top and the tag rows to the bottom
            // of a column that is at least as tall as the artwork proportion.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxWidth / ShowroomAspect)
                    .padding(InUCarSpacing.m),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (photo == null) {
                    ShowroomPhotoPrompt(
                        copy = copy,
                        enabled = photoActionsEnabled && !locked,
                        stacked = tallTypography || compactEntryLayout,
                        onCamera = onCamera,
                        onLibrary = onLibrary,
                    )
                } else {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        thumbnail()
                    }
                }
                // selectableGroup groups the radio-role tags for accessibility services.
                Column(
                    Modifier.padding(top = InUCarSpacing.s).selectableGroup(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    compactShowroomRows.forEach { row ->
                        CompactShowroomTagRow(stacked = tallTypography) {
                            row.forEach { anchor -> tag(anchor.zone) }
                        }
                    }
                }
            }
        } else {
            AnchoredShowroomTags(photo = thumbnail, tag = tag)
        }
    }
}

/**
 * Captures the artwork's drawing into the source layer. The blurred layer then draws that source,
 * so its blur effect applies. The artwork's coordinates are also stored so tags can locate
 * themselves relative to it. With no backdrop the modifier is returned unchanged.
 */
private fun Modifier.recordShowroomBackdrop(backdrop: ShowroomBackdrop?): Modifier {
    if (backdrop == null) {
        return this
    }
    return onGloballyPositioned { coordinates -> backdrop.coordinates = coordinates }
        .drawWithContent {
            backdrop.source.record { this@drawWithContent.drawContent() }
            backdrop.blurred.record {
                drawLayer(backdrop.source)
            }
            // Recording only captures commands, so the source must be drawn here as well, or the
            // artwork would vanish from the screen.
            drawLayer(backdrop.source)
        }
}

/**
 * Produces frosted glass by drawing the blurred artwork layer under the tag's content, shifted so
 * the blur lines up with what lies behind the tag. localPositionOf gives the tag's origin in
 * artwork coordinates; for a tag at (120, 40), the layer is drawn at (-120, -40). The earlier clip
 * to CircleShape trims the result. The blur is skipped until both coordinates are known and
 * attached.
 */
@Composable
private fun Modifier.showroomTagMaterial(
    backdrop: ShowroomBackdrop?,
): Modifier {
    if (backdrop == null) {
        return inUCarShowroomGlass(CircleShape)
    }
    // Reading this state inside the draw block makes the tag redraw when its position changes.
    val tagCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    return onGloballyPositioned { tagCoordinates.value = it }
        .drawWithContent {
            val sourceCoordinates = backdrop.coordinates?.takeIf { it.isAttached }
            val positionedTag = tagCoordinates.value?.takeIf { it.isAttached }
            if (sourceCoordinates != null && positionedTag != null) {
                val offset = sourceCoordinates.localPositionOf(positionedTag, Offset.Zero)
                translate(-offset.x, -offset.y) {
                    drawLayer(backdrop.blurred)
                }
            }
            drawContent()
        }
        .inUCarShowroomGlass(CircleShape, hasBackdrop = true)
}

/**
 * Draws the cabin, overlays a radial vignette and a vertical wash, and places the steering wheel
 * art over the drawing when the look has one.
 */
@Composable
private fun ShowroomArtwork(
    look: InteriorLook,
    selectedZone: InteriorShowroomZone?,
    hasPhoto: Boolean,
    modifier: Modifier,
) {
    val cachedModifier = modifier.drawWithCache {
        // Transparent at the centre, which sits slightly above the middle, darkening to 74% black
        // at the edges.
        val focus = Brush.radialGradient(
            colors = listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.74f)),
            center = Offset(size.width / 2f, size.height * 0.45f),
            radius = (size.maxDimension * 0.68f).coerceAtLeast(1f),
        )
        // The top is darker without a photo (57% versus 27%). The bottom fades into the stage
        // colour, so the artwork blends into the card background.
        val wash = Brush.verticalGradient(
            0f to Color.Black.copy(alpha = if (hasPhoto) 0.27f else 0.57f),
            0.44f to Color.Transparent,
            0.78f to InUCarPalette.stage.copy(alpha = 0.15f),
            1f to InUCarPalette.stage,
        )
        onDrawWithContent {
            drawContent()
            drawRect(focus)
            drawRect(wash)
        }
    }
    BoxWithConstraints(cachedModifier) {
        InteriorCabinDrawing(
            look = look,
            zone = selectedZone,
            modifier = Modifier.fillMaxSize(),
        )
        val wheel = look.wheel
        if (wheel != null) {
            // Dividing by 800 and 600 gives dp per geometry unit, so InteriorCabinGeometry values
            // scale into this box. Example: at 400dp width, scaleX is 0.5, and a wheel centred at
            // x 200 with width 160 gets offset (200 - 80) × 0.5 = 60dp.
            val scaleX = maxWidth / 800f
            val scaleY = maxHeight / 600f
            val width = InteriorCabinGeometry.wheelArtwork.width
            val height = InteriorCabinGeometry.wheelArtwork.height
            val center = InteriorCabinGeometry.wheelArea.center
            SteeringWheelArt(
                config = wheel,
                back = false,
                lit = false,
                modifier = Modifier
                    .offset(
                        x = (center.x - width / 2f) * scaleX,
                        y = (center.y - height / 2f) * scaleY,
                    )
                    .size(width = width * scaleX, height = height * scaleY),
            )
        }
    }
}

/**
 * Custom layout that expects the photo to be the first child and the zone tags to follow in
 * showroomAnchors order. It is called here only when a photo exists; if the photo emitted nothing,
 * the first tag would be measured as the photo and the indexes would shift. Height comes from
 * aspectRatio, so the layout fills the full constraints.
 */
@Composable
private fun AnchoredShowroomTags(
    photo: @Composable () -> Unit,
    tag: @Composable (InteriorShowroomZone) -> Unit,
) {
    Layout(
        content = {
            photo()
            showroomAnchors.forEach { anchor -> tag(anchor.zone) }
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(ShowroomAspect)
                .selectableGroup(),
        measurePolicy = { measurables, constraints ->
            val zoneMeasurables = measurables.drop(1)
            val placeables =
                zoneMeasurables.map { measurable ->
                    measurable.measure(
                        Constraints(
                            maxWidth = (constraints.maxWidth * 0.38f).roundToInt().coerceAtLeast(1),
                            maxHeight = InUCarLayout.minimumTarget.roundToPx(),
                        ),
                    )
                }
            val tagHeight = placeables.maxOfOrNull { it.height } ?: 0
            val photoPlaceable =
                measurables.first().measure(
                    Constraints(
                        maxWidth = (constraints.maxWidth * 0.45f).roundToInt().coerceAtLeast(1),
                        maxHeight = (constraints.maxHeight * 0.76f).roundToInt().coerceAtLeast(1),
                    ),
                )
            layout(constraints.maxWidth, constraints.maxHeight) {
                photoPlaceable.placeRelative(
                    x = InUCarSpacing.m.roundToPx(),
                    y = InUCarSpacing.m.roundToPx(),
                )
                // Each tag is centred on its anchor, then clamped inside the box. Vertical
                // centring uses the tallest tag's height, so tags on the same anchor row align.
                // Example at 400 px width with 140 px tags: Doors wants 64 - 70 = -6 and clamps to
                // 0, while Headliner lands at 304 - 70 = 234.
                showroomAnchors.forEachIndexed { index, anchor ->
                    val placeable = placeables[index]
                    placeable.placeRelative(
                        x = (constraints.maxWidth * anchor.horizontalAlignment - placeable.width / 2f)
                            .roundToInt()
                            .coerceIn(0, (constraints.maxWidth - placeable.width).coerceAtLeast(0)),
                        y = (constraints.maxHeight * anchor.verticalAlignment - tagHeight / 2f)
                            .roundToInt()
                            .coerceIn(0, (constraints.maxHeight - tagHeight).coerceAtLeast(0)),
                    )
                }
            }
        },
    )
}

/**
 * Lays its children out in one centred horizontal line when they fit and stacking is not forced.
 * Otherwise it stacks them vertically, each centred, with no gap. The rows used here always have
 * three or two children; maxOf would throw on an empty row.
 */
@Composable
private fun CompactShowroomTagRow(
    stacked: Boolean,
    content: @Composable () -> Unit,
) {
    Layout(
        content = content,
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = { measurables, constraints ->
            val measurementConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val placeables = measurables.map { it.measure(measurementConstraints) }
            val gap = InUCarSpacing.xs.roundToPx()
            val rowWidth = placeables.sumOf { it.width } + gap * (placeables.size - 1)
            val horizontal = !stacked && rowWidth <= constraints.maxWidth
            val rowHeight =
                if (horizontal) placeables.maxOf { it.height }
                else placeables.sumOf { it.height }
            layout(constraints.maxWidth, rowHeight) {
                var cursor = (constraints.maxWidth - rowWidth) / 2
                var top = 0
                placeables.forEach { placeable ->
                    if (horizontal) {
                        placeable.placeRelative(cursor, (rowHeight - placeable.height) / 2)
                        cursor += placeable.width + gap
                    } else {
                        placeable.placeRelative(
                            (constraints.maxWidth - placeable.width) / 2,
                            top,
                        )
                        top += placeable.height
                    }
                }
            }
        },
    )
}

/**
 * A radio-role pill for one zone. The state description reads the caller's changed label when the
 * zone differs from the look's factory state, and the factory string otherwise.
 */
@Composable
private fun ShowroomTag(
    zone: InteriorShowroomZone,
    look: InteriorLook,
    selected: Boolean,
    enabled: Boolean,
    changedLabel: Int,
    backdrop: ShowroomBackdrop?,
    onClick: () -> Unit,
) {
    val changed = zone.isChanged(look)
    val state = stringResource(if (changed) changedLabel else R.string.volna3_interior_factory)
    val increasedContrast = LocalInUCarIncreasedContrast.current
    var focused by remember { mutableStateOf(false) }
    // Focus takes priority over selection, so a focused selected tag shows the light gold border.
    val border =
        when {
            focused -> InUCarPalette.goldLight
            selected -> InUCarPalette.gold
            else -> InUCarPalette.controlBorder(increasedContrast)
        }
    val content = if (enabled) InUCarPalette.primaryText else InUCarPalette.disabledText
    // Clip and glass come before the background and border, so the blur sits under both.
    // onFocusChanged sits above selectable, so it observes the focus that selectable owns. sizeIn
    // ensures the minimum touch target before the padding is applied inside.
    Row(
        Modifier
            .testTag("interior-zone-${zone.id}")
            .clip(CircleShape)
            .showroomTagMaterial(backdrop)
            .background(if (selected) InUCarPalette.gold.copy(alpha = 0.24f) else Color.Transparent)
            .border(if (selected || focused) 2.dp else 1.dp, border, CircleShape)
            .onFocusChanged { focused = it.isFocused }
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics { stateDescription = state }
            .sizeIn(
                minWidth = InUCarLayout.minimumTarget,
                minHeight = InUCarLayout.minimumTarget,
            )
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            // A two-segment check mark drawn in fractions of the icon size, in the same colour as
            // the text.
            Canvas(Modifier.size(InUCarSpacing.m)) {
                drawLine(
                    color = content,
                    start = Offset(size.width * 0.08f, size.height * 0.44f),
                    end = Offset(size.width * 0.40f, size.height * 0.72f),
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = content,
                    start = Offset(size.width * 0.40f, size.height * 0.72f),
                    end = Offset(size.width * 0.92f, size.height * 0.16f),
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        // The dot is gold for a changed zone and text-coloured for an unselected one. A selected,
        // unchanged tag shows only the check mark.
        if (changed || !selected) {
            Box(
                Modifier
                    .size(InUCarSpacing.s)
                    .background(if (changed) InUCarPalette.gold else content, CircleShape),
            )
        }
        Text(
            text = stringResource(zone.title),
            color = content,
            textAlign = TextAlign.Center,
            style = InUCarType.label,
        )
    }
}

/**
 * Photo prompt panel, capped at the entry minimum width. Both buttons share the enabled flag
 * computed by the scene.
 */
@Composable
private fun ShowroomPhotoPrompt(
    copy: InteriorShowroomCopy,
    enabled: Boolean,
    stacked: Boolean,
    onCamera: () -> Unit,
    onLibrary: () -> Unit,
) {
    InUCarSidebarPanel(Modifier.widthIn(max = InUCarLayout.entryMinimumWidth).fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        ) {
            Icon(
                painter = painterResource(android.R.drawable.ic_menu_camera),
                contentDescription = null,
                tint = InUCarPalette.gold,
                modifier = Modifier.size(InUCarSpacing.xxl),
            )
            Text(
                text = stringResource(copy.photoPrompt),
                style = InUCarType.heading,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(copy.photoInstruction),
                color = InUCarPalette.secondaryText,
                style = InUCarType.label,
                textAlign = TextAlign.Center,
            )
            // Emits both buttons with the same modifier. In the row it receives weight(1f), so the
            // buttons split the width equally; in the stacked column they keep their natural
            // width, aligned to the start.
            val buttons: @Composable (Modifier) -> Unit = { buttonModifier ->
                InUCarButton(
                    text = stringResource(copy.camera),
                    icon = { Icon(painterResource(android.R.drawable.ic_menu_camera), contentDescription = null) },
                    onClick = onCamera,
                    style = InUCarButtonStyle.Primary,
                    enabled = enabled,
                    modifier = buttonModifier.testTag("interior-photo-camera"),
                )
                InUCarButton(
                    text = stringResource(copy.library),
                    icon = { Icon(painterResource(android.R.drawable.ic_menu_gallery), contentDescription = null) },
                    onClick = onLibrary,
                    style = InUCarButtonStyle.Secondary,
                    enabled = enabled,
                    modifier = buttonModifier.testTag("interior-photo-library"),
                )
            }
            if (stacked) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    buttons(Modifier)
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    buttons(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Shows a tappable photo preview with a label. Its border widens and turns light gold while
 * focused; while disabled, clicks are off and the text is dimmed.
 */
@Composable
private fun ShowroomPhotoThumbnail(
    photo: Bitmap,
    title: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(InUCarRadius.small)
    val increasedContrast = LocalInUCarIncreasedContrast.current
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .testTag("interior-photo-replace")
            .clip(shape)
            .background(InUCarPalette.elevated)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) InUCarPalette.goldLight else InUCarPalette.controlBorder(increasedContrast),
                shape = shape,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .sizeIn(
                minWidth = InUCarLayout.minimumTarget,
                minHeight = InUCarLayout.minimumTarget,
            )
            .padding(InUCarSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The conversion is redone only when a different Bitmap arrives.
        val image = remember(photo) { photo.asImageBitmap() }
        // The width is fixed to the minimum target, with the height derived from the given ratio.
        // Crop fills that frame without distortion.
        Image(
            bitmap = image,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier =
                Modifier
                    .width(InUCarLayout.minimumTarget)
                    .aspectRatio(1.2105263f)
                    .clip(shape),
        )
        Text(
            text = stringResource(title),
            color = if (enabled) InUCarPalette.primaryText else InUCarPalette.disabledText,
            style = InUCarType.label,
        )
    }
}
