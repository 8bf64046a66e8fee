/*
 * Builds the app's navigation shell: a full-screen warm canvas that places either a bottom tab
 * shelf or a scrollable sidebar rail around the caller's content, depending on the window size and
 * whether navigation is shown. InUCarScaffold reads the window and device width once per
 * composition, picks a ShellCanvas, and hands a detail canvas and a shared showroom flag to the
 * content through composition locals. The showroom flag flows back out of the content into the
 * bottom shelf, where it switches the shelf between a solid panel and a translucent gradient.
 * Sidebar tabs record their placed bounds so one animated highlight can slide between them, and a
 * shared focus requester keeps keyboard focus on the sidebar toggle as it swaps between its show
 * and hide buttons.
 */
package ru.rennono.inucar.ui.shell

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.animateIntSizeAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import kotlin.math.roundToInt
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarMotion
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSidebarTone
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWordmark
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.InUCarSidebarPanel
import ru.rennono.inucar.ui.design.InUCarSidebarIconTile
import ru.rennono.inucar.ui.design.InUCarSidebarMarker
import ru.rennono.inucar.ui.design.InUCarSidebarSelection
import ru.rennono.inucar.ui.design.inUCarSidebarButtonFocus
import ru.rennono.inucar.ui.design.inUCarSidebarRowSurface
import ru.rennono.inucar.ui.design.LocalInUCarIncreasedContrast

/**
 * Static local, so a change of canvas recomposes everything under the provider rather than only
 * its readers; content composed outside InUCarScaffold sees Compact.
 */
val LocalShellDetailCanvas = staticCompositionLocalOf { ShellCanvas.Compact }

/** Showroom interior visibility; provided only while the navigation is shown. */
val LocalShellShowroom = staticCompositionLocalOf<MutableState<Boolean>?> { null }

/**
 * The bottom shelf turns to glass only when all four conditions hold: Try On is selected, the
 * showroom interior is visible, the canvas has no sidebar and increased contrast is off. For
 * example, Try On selected with the interior visible on a sidebar canvas still gives false.
 */
fun phoneShelfUsesShowroomGlass(
    selectedTab: AppTab,
    interiorVisible: Boolean,
    canvas: ShellCanvas,
    increasedContrast: Boolean,
): Boolean = selectedTab == AppTab.TryOn &&
    interiorVisible &&
    !canvas.usesSidebar &&
    !increasedContrast

/**
 * Composable only because it reads the increased-contrast local. With contrast raised it paints
 * the solid elevated colour; otherwise it paints a three-stop vertical gradient that grows more
 * opaque toward the bottom, and hasBackdrop lowers every stop's alpha (0.72/0.78/0.86 instead of
 * 0.86/0.90/0.96).
 */
@Composable
fun Modifier.inUCarShowroomGlass(shape: Shape, hasBackdrop: Boolean = false): Modifier = if (LocalInUCarIncreasedContrast.current) {
    background(InUCarPalette.elevated, shape)
} else background(
    Brush.verticalGradient(
        0f to InUCarPalette.pressed.copy(alpha = if (hasBackdrop) 0.72f else 0.86f),
        0.42f to InUCarPalette.raised.copy(alpha = if (hasBackdrop) 0.78f else 0.90f),
        1f to InUCarPalette.elevated.copy(alpha = if (hasBackdrop) 0.86f else 0.96f),
    ),
    shape,
)

/**
 * The smallest device dimension in dp, taken from the maximum window metrics where
 * available and from the configuration otherwise.
 */
@Suppress("DEPRECATION")
fun Context.shellDeviceWidthDp(configuration: Configuration): Int {
    // On API 30 and above, the maximum window bounds describe the whole display rather than the
    // current, possibly split, window.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getSystemService(WindowManager::class.java)?.maximumWindowMetrics?.bounds?.let { bounds ->
            val pixelsPerDp = resources.displayMetrics.density
            // The shorter side is used so the result does not change with rotation. For example,
            // 1080×2400 px at density 2.625 gives 1080 / 2.625 ≈ 411.4, rounded to 411 dp.
            return (minOf(bounds.width(), bounds.height()) / pixelsPerDp).roundToInt()
        }
    }
    // Reached below API 30, and also when the window service or its metrics come back null.
    return configuration.smallestScreenWidthDp
}

/**
 * Lays out the shell around content: a bottom TabBar on narrow canvases, a TabRail or a "show
 * sidebar" button on sidebar canvases, or content alone when showNavigation is false.
 * sidebarCollapsed is owned by the caller; this composable only reports toggles through
 * onToggleSidebar. onNewLook defaults to selecting the Try On tab.
 */
@Composable
fun InUCarScaffold(
    selectedTab: AppTab,
    onSelectTab: (AppTab) -> Unit,
    showNavigation: Boolean = true,
    sidebarCollapsed: Boolean = false,
    onToggleSidebar: () -> Unit = {},
    onNewLook: () -> Unit = { onSelectTab(AppTab.TryOn) },
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val deviceWidthDp = context.shellDeviceWidthDp(LocalConfiguration.current)
    val haptic = LocalHapticFeedback.current
    val sidebarScroll = rememberScrollState()
    val showroom = remember { mutableStateOf(false) }
    val sidebarFocused = remember { mutableStateOf(false) }
    val interiorActive = remember { mutableStateOf(false) }
    val increasedContrast = LocalInUCarIncreasedContrast.current
    val focusRequester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    // Kept with rememberSaveable so that after an activity recreation the restored value already
    // equals selectedTab, and the relaunched effect does not tick again.
    val previousTab = rememberSaveable { mutableStateOf(selectedTab) }
    // A haptic tick fires only for a real tab change while navigation is visible. previousTab is
    // updated even while navigation is hidden, so a change made then does not tick later when
    // navigation reappears.
    LaunchedEffect(selectedTab, showNavigation) {
        if (showNavigation && previousTab.value != selectedTab) {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
        }
        previousTab.value = selectedTab
    }
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // maxWidth is the whole canvas width here; the canvas choice also depends on the
            // device's smallest dimension from shellDeviceWidthDp.
            val usableCanvas = ShellCanvas.forWindow(maxWidth, deviceWidthDp)
            // A sidebar-capable canvas still gets the bottom shelf path skipped only when
            // navigation is shown; with navigation hidden neither the shelf nor the rail is
            // composed.
            val wideShell = showNavigation && usableCanvas.usesSidebar
            // The keyboard-focus flag is captured before the caller flips sidebarCollapsed,
            // because the toggle button that held focus is about to leave composition.
            val toggleSidebar = {
                interiorActive.value = sidebarFocused.value && inputModeManager.inputMode == InputMode.Keyboard
                onToggleSidebar()
            }
            // Insets are applied once here for system bars and the display cutout, and
            // contentWindowInsets is zeroed so the Scaffold does not pad for them a second time.
            Scaffold(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout)),
                bottomBar = {
                    if (showNavigation && !wideShell) {
                        // The shelf is shown only when navigation is visible and the canvas has no
                        // sidebar; the glass state is recomputed from the showroom flag on each
                        // recomposition.
                        TabBar(
                            tab = selectedTab,
                            onSelectTab = onSelectTab,
                            showroomGlass = phoneShelfUsesShowroomGlass(selectedTab, showroom.value, usableCanvas, increasedContrast),
                        )
                    }
                },
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { padding ->
                val buttonFocus = Modifier
                    .focusRequester(focusRequester)
                    .inUCarSidebarButtonFocus { sidebarFocused.value = it }
                // consumeWindowInsets marks the Scaffold padding as used, so inset-aware
                // descendants such as imePadding below do not add it again.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .consumeWindowInsets(padding),
                ) {
                    // This "show" button and the rail's "hide" button carry the same buttonFocus
                    // modifier and focus requester. Their conditions exclude each other, so the
                    // requester is attached to at most one of them at a time.
                    if (wideShell && sidebarCollapsed) {
                        InUCarButton(
                            text = stringResource(R.string.profil_sidebar_show),
                            onClick = toggleSidebar,
                            style = InUCarButtonStyle.Text,
                            modifier = buttonFocus.testTag("personal-sidebar-show"),
                        )
                    }
                    // The rail takes its fixed width first and the weighted detail box gets the
                    // rest of the row.
                    Row(Modifier.weight(1f)) {
                        if (wideShell && !sidebarCollapsed) TabRail(
                            tab = selectedTab,
                            onSelectTab = onSelectTab,
                            onCollapse = toggleSidebar,
                            onNewLook = onNewLook,
                            scrollState = sidebarScroll,
                            toggleModifier = buttonFocus,
                        )
                        // On sidebar shells the detail canvas is sized for the remaining
                        // width and centred in it.
                        BoxWithConstraints(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .imePadding(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The check is on the canvas type, not on wideShell, so on a
                            // sidebar-sized window the detail canvas is recomputed from the width
                            // left over, even when the rail is collapsed or navigation is hidden.
                            val detailCanvas = if (usableCanvas.usesSidebar) ShellCanvas.forDetail(maxWidth) else usableCanvas
                            // Nothing in this file sets the showroom flag. The shelf's glass state
                            // therefore comes entirely from what the content writes through
                            // LocalShellShowroom, and the content gets null instead when
                            // navigation is hidden.
                            CompositionLocalProvider(
                                LocalShellDetailCanvas provides detailCanvas,
                                LocalShellShowroom provides showroom.takeIf { showNavigation },
                                content = content,
                            )
                        }
                    }
                }
                // Keyed on layout and collapse state, so it runs after a toggle has recomposed in
                // the replacement button. Focus is requested only when the toggle was used from
                // the keyboard. The flag is then cleared so later layout changes, such as
                // resizing, do not steal focus.
                LaunchedEffect(wideShell, sidebarCollapsed) {
                    // Keeps keyboard focus on the sidebar toggle after it switches.
                    if (wideShell && interiorActive.value) {
                        focusRequester.requestFocus()
                        interiorActive.value = false
                    }
                }
            }
        }
    }
}

/**
 * Draws the phone bottom shelf: a background layer that cross-fades between the solid sidebar
 * panel and the showroom glass, with a row of selectable tab columns on top. The Try On entry is
 * drawn as a raised circular centre button, and every other tab is drawn as an icon with an
 * optional label.
 */
@Composable
private fun TabBar(tab: AppTab, onSelectTab: (AppTab) -> Unit, showroomGlass: Boolean) {
    val shelfHeight = InUCarLayout.tabShelfHeight
    // Labels are shown only below a 1.35 font scale.
    val compactLabels = LocalDensity.current.fontScale < InUCarLayout.verticalFontScale
    // Cross-fades between the solid shelf and the showroom glass; increased contrast keeps it solid.
    val increasedContrast = LocalInUCarIncreasedContrast.current
    // With increased contrast the progress is pinned at 0, so only the solid panel is ever drawn
    // and no animation is started.
    val glassProgress = if (increasedContrast) {
        0f
    } else {
        animateFloatAsState(
            targetValue = if (showroomGlass) 1f else 0f,
            animationSpec = InUCarMotion.ease(),
            label = "showroom navigation material",
        ).value
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = InUCarSpacing.l, vertical = InUCarSpacing.xs),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Each layer is composed only while it is at least partly visible. During the cross-fade
        // both are drawn, with alphas that add up to 1.
        if (glassProgress < 1f) {
            InUCarSidebarPanel(
                Modifier
                    .fillMaxWidth()
                    .height(shelfHeight - 2.dp)
                    .graphicsLayer { alpha = 1f - glassProgress },
                content = {},
            )
        }
        // The glass layer's gradient border and shadow fade in together with its alpha.
        if (glassProgress > 0f) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(shelfHeight - 2.dp)
                .graphicsLayer { alpha = glassProgress }
                .inUCarShowroomGlass(RoundedCornerShape(InUCarRadius.large), hasBackdrop = false),
            shape = RoundedCornerShape(InUCarRadius.large),
            color = Color.Transparent,
            shadowElevation = InUCarSpacing.s,
            border = BorderStroke(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        InUCarPalette.gold.copy(alpha = 0.42f),
                        InUCarPalette.champagne.copy(alpha = 0.22f),
                        InUCarPalette.bronze.copy(alpha = 0.34f),
                    ),
                ),
            ),
        ) {}
        }
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = InUCarSpacing.xs, vertical = InUCarSpacing.xs),
        ) {
            // The minimum width gives every tab a minimum touch target, except one that gets the
            // full shelf height, matching the larger Try On circle. For example, with five tabs, a
            // 48 dp target and a 64 dp shelf, 4 × 48 + 64 = 256 dp.
            val destinationCount = AppTab.entries.size
            val targetsWidth = InUCarLayout.minimumTarget * (destinationCount - 1) + InUCarLayout.tabShelfHeight
            val shelfWidth = maxOf(maxWidth, targetsWidth)
            // Scrolls horizontally when the minimum targets don't fit.
            val scrollModifier = if (shelfWidth > maxWidth) {
                // The row is then laid out at the wider shelfWidth inside a scrolling viewport.
                // When it fits, shelfWidth equals maxWidth and no scroll is added.
                Modifier.horizontalScroll(rememberScrollState())
            } else {
                Modifier
            }
            val labelMeasurer = rememberTextMeasurer()
            val labels = AppTab.entries.map { stringResource(it.label) }
            val labelStyle = InUCarType.label.copy(fontWeight = FontWeight.SemiBold)
            // Label widths are in dp as plain floats: the measured single-line width in pixels,
            // converted to dp, plus xs spacing. When labels are hidden every width is 0, so the
            // labels put no demand on the split.
            val labelWidths = labels.map { label ->
                if (compactLabels) {
                    val raw = labelMeasurer.measure(text = label, style = labelStyle, maxLines = 1).size.width
                    (InUCarSpacing.xs + with(LocalDensity.current) { raw.toDp() }).value
                } else {
                    0f
                }
            }
            // The returned values are used both as row weights and as per-tab slot widths to
            // compare against labelWidths, so they split shelfWidth among the tabs.
            val widths = bottomTabWidths(shelfWidth.value, labelWidths)
            Row(
                scrollModifier.width(shelfWidth).selectableGroup(),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The loop follows AppTab.entries, so labels, labelWidths and widths all line up
                // by index.
                AppTab.entries.forEachIndexed { index, destination ->
                    val selected = tab == destination
                    // Only the Service tab has a shorter fallback string. It switches to it only
                    // when its measured label is wider than its slot, and any other tab that
                    // overflows is ellipsized instead.
                    val serviceNeedsCompactLabel = destination == AppTab.Service && labelWidths[index] > widths[index]
                    val visibleLabel = labels[index]
                    val showroomMotto = destination == AppTab.TryOn
                    val tint = tabTint(selected)
                    // Each tab has its own interaction source, so the focus border below is drawn
                    // around the focused tab only.
                    val interaction = remember { MutableInteractionSource() }
                    val focused = interaction.collectIsFocusedAsState().value
                    val focusShape = RoundedCornerShape(InUCarRadius.control)
                    // The clip uses the same shape as the focus border, so the ripple and the
                    // border share one outline.
                    Column(
                        Modifier
                            .weight(widths[index])
                            .heightIn(min = InUCarLayout.minimumTarget)
                            .clip(focusShape)
                            .then(if (focused) Modifier.border(2.dp, InUCarPalette.goldLight, focusShape) else Modifier)
                            .selectable(
                                selected = selected,
                                interactionSource = interaction,
                                indication = ripple(radius = Dp.Unspecified, color = InUCarPalette.gold),
                                role = Role.Tab,
                                onClick = { onSelectTab(destination) },
                            )
                            .testTag(
                                if (showroomMotto && showroomGlass) "personal-tab-TryOn-glass" else "personal-tab-${destination.name}",
                            )
                            .semantics(mergeDescendants = false) {
                                // The full label is given to accessibility even when the Service
                                // tab shows its compact text, because the visible Text is hidden
                                // from semantics.
                                contentDescription = visibleLabel
                            }
                            .padding(vertical = InUCarSpacing.xs),
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs, Alignment.Bottom),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Try On is drawn as a circle the size of the shelf height: gold fill with
                        // a light-to-shade gradient when selected, raised fill with an entry
                        // border otherwise.
                        if (showroomMotto) {
                            val centerBorder = if (selected) InUCarPalette.gold else InUCarPalette.entryBorder(increasedContrast)
                            Surface(
                                shape = CircleShape,
                                color = if (selected) InUCarPalette.gold else InUCarPalette.raised,
                                border = BorderStroke(1.dp, centerBorder),
                                shadowElevation = InUCarSpacing.s,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(InUCarLayout.tabShelfHeight)
                                        .then(
                                            if (selected) {
                                                Modifier.background(
                                                    Brush.verticalGradient(
                                                        listOf(
                                                            InUCarPalette.goldLight,
                                                            InUCarPalette.goldShade,
                                                        ),
                                                    ),
                                                )
                                            } else {
                                                Modifier
                                            },
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        painter = painterResource(destination.icon),
                                        contentDescription = null,
                                        tint = if (selected) InUCarPalette.onAccent else InUCarPalette.gold,
                                    )
                                }
                            }
                        } else {
                            // A fixed xxl box keeps the column's layout steady while the icon
                            // itself grows from xl to xxl on selection.
                            Box(
                                modifier = Modifier.size(InUCarSpacing.xxl),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(destination.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(if (selected) InUCarSpacing.xxl else InUCarSpacing.xl),
                                    tint = tint,
                                )
                            }
                        }
                        // The label inherits the animated tint, but switches to the semibold style
                        // at once rather than animating it.
                        if (compactLabels) {
                            Text(
                                text = if (serviceNeedsCompactLabel) {
                                    stringResource(R.string.tab_service_compact)
                                } else {
                                    visibleLabel
                                },
                                color = tint,
                                style = if (selected) labelStyle else InUCarType.label,
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.clearAndSetSemantics { hideFromAccessibility() },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the wide-layout sidebar panel: a scrolling column holding the wordmark, the hide toggle
 * and the tab list, with a divider and a "new look" button pinned below it outside the scroll. The
 * panel is a focus group and a traversal group, so keyboard and screen-reader navigation finish
 * the sidebar before moving on to the content.
 */
@Composable
private fun TabRail(
    tab: AppTab,
    onSelectTab: (AppTab) -> Unit,
    onCollapse: () -> Unit,
    onNewLook: () -> Unit,
    scrollState: ScrollState,
    toggleModifier: Modifier,
) {
    val increasedContrast = LocalInUCarIncreasedContrast.current
    InUCarSidebarPanel(
        Modifier
            .width(InUCarLayout.sidebarWidth)
            .fillMaxHeight()
            .padding(InUCarSpacing.s)
            .focusGroup()
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        content = {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                Column(
                    Modifier.padding(start = InUCarSpacing.m, top = InUCarSpacing.s),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                ) {
                    InUCarWordmark(
                        Modifier.semantics(mergeDescendants = false) { heading() },
                        style = InUCarType.display.copy(fontWeight = FontWeight.ExtraBold),
                        )
                    HorizontalDivider(
                        modifier = Modifier.width(InUCarLayout.minimumTarget),
                        thickness = 2.dp,
                        color = InUCarPalette.gold,
                    )
                }
                // toggleModifier carries the shell's focus requester, so this button can take
                // focus back after the sidebar is expanded from the keyboard.
                InUCarButton(
                    text = stringResource(R.string.profil_sidebar_hide),
                    onClick = onCollapse,
                    modifier = toggleModifier.testTag("personal-sidebar-hide"),
                    style = InUCarButtonStyle.Text,
                )
                // Scrolling is held by the caller's scroll state, which lives in InUCarScaffold,
                // so its position is kept across collapsing and expanding the rail.
                SidebarTabs(tab, onSelectTab)
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = InUCarSpacing.s),
                color = InUCarPalette.controlBorder(increasedContrast),
            )
            InUCarButton(
                text = stringResource(R.string.profil_sidebar_new),
                onClick = onNewLook,
                modifier = Modifier.padding(top = InUCarSpacing.s).inUCarSidebarButtonFocus(),
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = null,
                    tint = Color.Unspecified,
                )
            }
        },
    )
}

/**
 * Lists every tab as a group header followed by a selectable row. One shared highlight is drawn
 * behind the rows at the selected row's recorded bounds.
 */
@Composable
private fun SidebarTabs(tab: AppTab, onSelectTab: (AppTab) -> Unit) {
    // The bounds are filled in as rows are placed, so on the first frame the map is empty and no
    // highlight is drawn. Because it is a state map, each write triggers a recomposition that can
    // then draw it.
    val tabBounds = remember { mutableStateMapOf<AppTab, IntRect>() }
    // Uppercasing follows the configuration's first locale, falling back to the root locale, so
    // language-specific casing rules apply.
    val locale = LocalConfiguration.current.let { configuration ->
        ConfigurationCompat.getLocales(configuration)[0] ?: Locale.ROOT
    }
    Box(
        Modifier
            .fillMaxWidth()
            .selectableGroup(),
        contentAlignment = Alignment.TopStart,
    ) {
        // This box is declared before the Column so the highlight paints beneath the rows. It is
        // clipped so a highlight sliding in from an old position does not spill outside the list.
        Box(Modifier.matchParentSize().clipToBounds()) {
            // The positions are relative to the Column, which sits at the top-start of the same
            // parent box with no padding, so they line up with this overlay.
            tabBounds[tab]?.let { InUCarMovingSelection(it) }
        }
        Column {
            AppTab.entries.forEach { destination ->
                val groupLabel = stringResource(destination.sidebarGroupLabel)
                // The header's own children are removed from semantics and replaced by a single
                // heading that carries the unmodified label, so screen readers hear it once and
                // not in uppercase.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clearAndSetSemantics {
                            heading()
                            contentDescription = groupLabel
                        }
                        .padding(
                            start = InUCarSpacing.m,
                            top = if (destination == AppTab.entries.first()) InUCarSpacing.xs else InUCarSpacing.l,
                            bottom = InUCarSpacing.s,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    InUCarSidebarMarker(destination.sidebarTone)
                    Text(
                        text = groupLabel.uppercase(locale),
                        style = InUCarType.stamp.copy(fontWeight = FontWeight.ExtraBold),
                        color = InUCarPalette.tertiaryText,
                    )
                }
                // Each row reports its position and size every time it is placed, so the highlight
                // follows layout changes such as text reflow.
                SidebarTabRow(
                    destination = destination,
                    selected = tab == destination,
                    onClick = { onSelectTab(destination) },
                    modifier = Modifier.onPlaced { coordinates ->
                        val position = coordinates.positionInParent()
                        // Pixel coordinates are rounded to whole pixels to form the rectangle used
                        // as the animation target.
                        tabBounds[destination] = IntRect(
                            IntOffset(position.x.roundToInt(), position.y.roundToInt()),
                            coordinates.size,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Animates a selection highlight to the given pixel bounds, moving its position and its size
 * separately with the same selection motion. On first composition the animations start at the
 * target, so the highlight appears in place without sliding.
 */
@Composable
fun InUCarMovingSelection(bounds: IntRect) {
    // The offset is read inside the absoluteOffset lambda, which defers the read to placement; the
    // size is read during composition to set width and height.
    val animatedOffset by animateIntOffsetAsState(
        targetValue = bounds.topLeft,
        animationSpec = InUCarMotion.selection(),
        label = "Selection position",
    )
    val animatedSize by animateIntSizeAsState(
        targetValue = bounds.size,
        animationSpec = InUCarMotion.selection(),
        label = "Selection size",
    )
    val density = LocalDensity.current
    InUCarSidebarSelection(
        Modifier
            .absoluteOffset { animatedOffset }
            .width(with(density) { animatedSize.width.toDp() })
            .height(with(density) { animatedSize.height.toDp() }),
    )
}

/**
 * Draws one sidebar tab row. A single interaction source drives both the selectable click and the
 * focused/hovered flags passed to the row surface, so keyboard focus and pointer hover change its
 * look.
 */
@Composable
private fun SidebarTabRow(
    destination: AppTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    Row(
        modifier
            .fillMaxWidth()
            .testTag("personal-sidebar-${destination.name}")
            .heightIn(min = InUCarLayout.minimumTarget)
            .inUCarSidebarRowSurface(selected = selected, focused = focused, hovered = hovered)
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = ripple(radius = Dp.Unspecified, color = InUCarPalette.gold),
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(InUCarSpacing.s),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile takes the tab's tone and selected state, and the icon inside it is fixed
        // at size l.
        InUCarSidebarIconTile(destination.sidebarTone, selected) {
            Icon(
                painter = painterResource(destination.icon),
                contentDescription = null,
                modifier = Modifier.size(InUCarSpacing.l),
            )
        }
        // The weight makes the label take the width left after the tile and spacing.
        Text(
            text = stringResource(destination.label),
            style = if (selected) InUCarType.heading else InUCarType.body,
            color = if (selected) InUCarPalette.primaryText else InUCarPalette.secondaryText,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Animates each tab's colour between gold when selected and the secondary text colour, and is used
 * for both icon and label so they fade together.
 */
@Composable
private fun tabTint(selected: Boolean) = animateColorAsState(
    targetValue = if (selected) InUCarPalette.gold else InUCarPalette.secondaryText,
    animationSpec = InUCarMotion.ease(),
    label = "Tab tint",
).value

/**
 * This when has no else branch, so a new AppTab entry fails to compile until it is given a label
 * string.
 */
private val AppTab.label: Int
    get() = when (this) {
    AppTab.Service -> R.string.tab_service
    AppTab.Garage -> R.string.garage_title
    AppTab.TryOn -> R.string.tab_try_on
    AppTab.Studios -> R.string.tab_studios
    AppTab.Profile -> R.string.profile_title
}

/**
 * Garage and Profile get their own group headings in the sidebar; every other tab reuses its tab
 * label.
 */
private val AppTab.sidebarGroupLabel: Int
    get() = when (this) {
        AppTab.Garage -> R.string.profil_my_vehicle
        AppTab.Profile -> R.string.profil_sidebar_account
        else -> label
    }

/**
 * Public so other screens can colour things to match a tab. The sidebar uses it for both the group
 * marker and the row's icon tile.
 */
val AppTab.sidebarTone: InUCarSidebarTone
    get() = when (this) {
        AppTab.Service -> InUCarSidebarTone.Champagne
        AppTab.Garage -> InUCarSidebarTone.Steel
        AppTab.TryOn -> InUCarSidebarTone.Gold
        AppTab.Studios -> InUCarSidebarTone.Bronze
        AppTab.Profile -> InUCarSidebarTone.Neutral
    }

/**
 * Every tab maps to its own drawable. The shelf and the sidebar both draw these icons without a
 * content description, leaving the label to describe the tab.
 */
private val AppTab.icon: Int
    get() = when (this) {
    AppTab.Service -> R.drawable.ic_tab_service
    AppTab.Garage -> R.drawable.ic_tab_garage
    AppTab.TryOn -> R.drawable.ic_tab_try_on
    AppTab.Studios -> R.drawable.ic_tab_studios
    AppTab.Profile -> R.drawable.ic_tab_profile
}
