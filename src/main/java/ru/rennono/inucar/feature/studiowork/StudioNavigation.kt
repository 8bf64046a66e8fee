/*
 * Builds the studio workspace navigation: a fixed, grouped section menu, a phone bottom shelf with
 * a central quick-add button, the sidebar or drawer panel, and an edge strip that opens the drawer
 * on a swipe. Plain functions work out the menu groups, number-key shortcuts, the back stack after
 * a section tap, and whether phone chrome collapses while scrolling. The composables only render
 * those results. `studioSidebarGroups` is the single source for the menu; the drawer version
 * filters it against `studioPhoneSlots`, so any section placed on the shelf drops out of the
 * drawer. Every rendered section asks `section.access(tier)` for its status and badge; a section
 * with a status gets a lock icon and a state description but still reports taps.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlin.comparisons.maxOf
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.settings.StudioIdentityBadge
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.inUCarBrandText

/** Sidebar menu groups in display order; the first group has no heading. */
private val studioSidebarGroups: List<StudioMenuGroup> = listOf(
    StudioMenuGroup(
        title = null,
        sections = listOf(StudioSection.Home),
    ),
    StudioMenuGroup(
        title = R.string.sw_nav_work_group,
        sections = listOf(
            StudioSection.Orders, StudioSection.Booking, StudioSection.Finance,
            StudioSection.Clients, StudioSection.Cars, StudioSection.TryOn,
        ),
    ),
    StudioMenuGroup(
        title = R.string.sw_nav_books_group,
        sections = listOf(StudioSection.Staff, StudioSection.References, StudioSection.Warehouse),
    ),
    StudioMenuGroup(
        title = R.string.sw_nav_comms_group,
        sections = listOf(StudioSection.Calls, StudioSection.Funnel, StudioSection.Communications),
    ),
    StudioMenuGroup(
        title = R.string.sw_nav_more_group,
        sections = listOf(StudioSection.Certificates, StudioSection.PublicProfile, StudioSection.Report),
    ),
    StudioMenuGroup(
        title = R.string.sw_nav_system_group,
        sections = listOf(StudioSection.Settings),
    ),
)

/** Bottom-shelf slots for phones; `null` marks the quick-add button. */
internal val studioPhoneSlots: List<StudioSection?> =
    listOf(StudioSection.Home, StudioSection.Orders, null, StudioSection.Booking, StudioSection.Finance)

/** Section whose access rules guard [route], including detail and locked routes. */
internal fun studioProtectedSection(route: String): StudioSection? {
    // With no slash, substringBefore returns the whole route, so a plain section route maps
    // straight through fromRoute. Detail routes map to the section that owns them. For "locked",
    // everything after the first slash is passed on, so "locked/x/y" asks fromRoute about "x/y".
    val base = route.substringBefore('/')
    // For any other prefix only the part before the first slash is looked up, so a route of the
    // form "<section>/<id>" is guarded by "<section>". The nullable result covers whatever
    // fromRoute cannot match.
    return when (base) {
        "locked" -> StudioSection.fromRoute(route.substringAfter('/'))
        "staff-person" -> StudioSection.Staff
        "certificate" -> StudioSection.Certificates
        else -> StudioSection.fromRoute(route.substringBefore('/'))
    }
}

/**
 * Menu groups for the sidebar, or for the phone drawer when [drawer] is set:
 * the drawer leaves out the sections already on the bottom shelf.
 */
fun studioMenuGroups(drawer: Boolean): List<StudioMenuGroup> =
    if (!drawer) studioSidebarGroups
    else studioSidebarGroups.mapNotNull { g ->
        val sections = g.sections.filterNot { it in studioPhoneSlots }
        // Try-on leads its group in the drawer.
        val front =
            if (StudioSection.TryOn in sections) listOf(StudioSection.TryOn) + (sections - StudioSection.TryOn) else sections
        // Groups left empty are dropped. Example: the first group holds only Home, which is on the
        // shelf, so it disappears. The work group loses Orders, Booking and Finance and becomes
        // TryOn, Clients, Cars. The Settings group stays as it is.
        g.copy(sections = front).takeIf { front.isNotEmpty() }
    }

/** Number-key shortcuts (1–9) for the first open sections of the sidebar menu. */
internal fun studioSectionShortcuts(tier: StudioTier): Map<Int, StudioSection> =
    studioSidebarGroups
        .flatMap { it.sections }
        .filter { it.access(tier) == StudioNavAccess.Open }
        .take(9)
        .mapIndexed { i, s -> (i + 1) to s }
        .toMap()

/**
 * Back stack after a top-level section tap. A child route opens directly under
 * the section; switching sections restores the saved stack; re-selecting the
 * current section pops back to its root.
 */
internal fun studioSectionRoutes(
    current: List<String>,
    saved: List<String>?,
    next: StudioSection,
    child: String?,
    reselect: Boolean,
): List<String> = when {
    // A child route always wins and builds a fresh two-entry stack of [next.route, child]; both
    // the current and the saved stack are ignored.
    child != null -> listOf(next.route, child)
    // Requires a non-empty current stack, because first() throws on an empty list. Switching to
    // another section returns its saved stack unchanged, or a root-only stack when nothing was
    // saved.
    current.first() != next.route -> saved ?: listOf(next.route)
    // Re-selecting the same section trims a deeper stack to its root, e.g. [root, a, b] becomes
    // [root]. Without reselect, or when already at the root, the current stack is returned
    // untouched.
    reselect && current.size > 1 -> current.take(1)
    else -> current
}

/**
 * Phone chrome visibility with direction hysteresis: near the top it is always
 * shown, scrolling down collapses it, scrolling up reveals it, and small
 * movements keep the previous state.
 */
internal fun studioPhoneChromeCollapsed(
    previous: Boolean,
    oldOffset: Float,
    newOffset: Float,
): Boolean {
    // The offset is compared with the raw dp number of the spacing token, so callers must pass
    // offsets in those same units. Anything at or above the xxl line from the top forces the
    // chrome to show.
    if (newOffset <= InUCarSpacing.xxl.value) return false
    // The direction comes from this step alone, so the caller must pass the offset it saw last
    // time as oldOffset.
    val delta = newOffset - oldOffset
    return when {
        // The comparisons are strict: a delta of exactly xs, or anything between -xs and xs, keeps
        // the previous state. This stops jitter from toggling the chrome.
        delta > InUCarSpacing.xs.value -> true
        delta < -InUCarSpacing.xs.value -> false
        else -> previous
    }
}

/** Bottom tab shelf for phones: section slots around a central quick-add button. */
@Composable
internal fun StudioPhoneShelf(
    selected: StudioSection?,
    tier: StudioTier,
    compact: Boolean,
    enabled: Boolean,
    onSelect: (StudioSection) -> Unit,
    onAdd: () -> Unit,
) {
    // BoxWithConstraints exposes maxWidth, which decides both whether labels show and whether the
    // dock must scroll.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // One minimum touch target per slot, counting the quick-add slot, so five targets for the
        // current list.
        val minimumDockWidth = InUCarLayout.minimumTarget * studioPhoneSlots.size
        // Labels need room for every slot plus side insets and are hidden at large font scales.
        val showLabels = maxWidth >= InUCarSpacing.xl * 2 + minimumDockWidth &&
            LocalDensity.current.fontScale < InUCarLayout.verticalFontScale
        // Side insets are only taken when labels fit, so a tight layout gets the full width.
        val inset = if (showLabels) InUCarSpacing.m else 0.dp
        val topInset = if (compact) 0.dp else InUCarSpacing.m
        // The dock never shrinks below the minimum. If maxWidth is smaller than minimumDockWidth,
        // dockWidth ends up larger than maxWidth, and the check below turns on horizontal
        // scrolling.
        val dockWidth = maxOf(maxWidth - 2 * inset, minimumDockWidth)
        // Scroll only when the slots cannot fit the available width.
        val dockScroll = if (dockWidth > maxWidth) Modifier.horizontalScroll(rememberScrollState()) else Modifier

        // The background card and the slot row are stacked in this Box, and both share its bottom
        // padding.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = inset)
                .padding(bottom = if (compact) InUCarSpacing.xs else InUCarSpacing.s),
        ) {
            // matchParentSize makes the card follow the Row's measured size without changing it.
            // The card starts topInset lower, while the Row's minimum height includes topInset, so
            // the add button, lifted by its bottom padding, can rise above the card's edge.
            Surface(
                modifier = Modifier
                    .matchParentSize()
                    .padding(top = topInset),
                shape = RoundedCornerShape(InUCarRadius.large),
                color = InUCarPalette.elevated,
                border = BorderStroke(1.dp, InUCarPalette.separator),
                shadowElevation = InUCarSpacing.s,
            ) {}
            // selectableGroup lets accessibility services treat the slots as one tab set. Bottom
            // alignment keeps short tabs level with the card's bottom while the add button sits
            // higher.
            Row(
                dockScroll
                    .width(dockWidth)
                    .heightIn(
                        min = if (compact) InUCarLayout.primaryTarget else InUCarLayout.tabShelfHeight + topInset,
                    )
                    .selectableGroup(),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Slot order follows studioPhoneSlots; the null entry becomes the add button at
                // that position.
                studioPhoneSlots.forEach { slot ->
                    if (slot == null) {
                        // The haptic handle and both labels are read inside the composable scope,
                        // because the onClick lambda cannot call composables.
                        val haptic = LocalHapticFeedback.current
                        val addLabel = stringResource(R.string.sw_nav_add)
                        val quickActionsLabel = stringResource(R.string.sw_quick_actions)
                        // Weight 1 gives the add slot the same share of the row as each tab.
                        Box(
                            Modifier
                                .weight(1f)
                                .padding(bottom = if (compact) InUCarSpacing.xs else InUCarSpacing.xxl),
                            contentAlignment = Alignment.Center,
                        ) {
                            // enabled is applied only to this button; the section slots below stay
                            // tappable whatever its value.
                            FilledIconButton(
                                onClick = {
                                    haptic.performHapticFeedback(
                                        HapticFeedbackType.VirtualKey,
                                    )
                                    onAdd()
                                },
                                modifier = Modifier
                                    .size(InUCarLayout.primaryTarget)
                                    .semantics {
                                        // The add icon has no description of its own, so this
                                        // description is the only thing announced for it.
                                        contentDescription = "$addLabel, $quickActionsLabel"
                                    },
                                enabled = enabled,
                                shape = CircleShape,
                            ) {
                                Icon(Icons.Filled.Add, contentDescription = null)
                            }
                        }
                    } else {
                        // Each tab also takes weight 1, so all slots split dockWidth evenly.
                        StudioShelfItem(
                            section = slot,
                            tier = tier,
                            active = selected == slot,
                            showLabel = showLabels,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                // Tapping the current slot does nothing.
                                if (selected != slot) onSelect(slot)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One shelf tab. It is tinted gold when active, and a small lock overlays its icon when the
 * section's access reports a status. The text label is optional, but the tab is always announced
 * by name.
 */
@Composable
private fun StudioShelfItem(
    section: StudioSection,
    tier: StudioTier,
    active: Boolean,
    showLabel: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val label = stringResource(section.title)
    val tint = if (active) InUCarPalette.gold else InUCarPalette.secondaryText
    // A non-null status string marks a section that is not open; it drives the lock overlay and
    // the state description.
    val status = section.access(tier).status?.let { stringResource(it) }
    Surface(
        modifier = modifier.padding(vertical = InUCarSpacing.xs),
        shape = RoundedCornerShape(InUCarRadius.control),
        color = if (active) MaterialTheme.colorScheme.secondaryContainer else InUCarPalette.elevated,
    ) {
        // selectable on the Column makes the whole slot the touch target, with the tab role and
        // the active flag exposed as selection.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = InUCarLayout.minimumTarget)
                .selectable(
                    selected = active,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics {
                    // The name is set here because the visible label may be hidden, and the Text
                    // below clears its own semantics so the name is not read twice.
                    contentDescription = label
                    if (status != null) stateDescription = status
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The lock overlay is pinned to the icon's bottom-end corner and pushed xs outward, so
            // it sits partly off the icon.
            Box {
                Icon(
                    painter = painterResource(section.icon),
                    contentDescription = null,
                    modifier = Modifier.size(InUCarSpacing.xl),
                    tint = tint,
                )
                if (status != null) {
                    Icon(
                        painterResource(R.drawable.papers_journal_lock),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(x = InUCarSpacing.xs)
                            .size(InUCarSpacing.m),
                        tint = tint,
                    )
                }
            }
            // Labels wrap to at most two lines and are ellipsized beyond that.
            if (showLabel) {
                Text(
                    text = label,
                    modifier = Modifier.clearAndSetSemantics {},
                    color = tint,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/**
 * Grouped navigation menu with a tappable studio header. As the phone drawer
 * ([drawer]) it is announced as a pane and also shows the app version.
 */
@Composable
fun StudioNavigationPanel(
    selected: StudioSection?,
    tier: StudioTier,
    company: String,
    logo: File?,
    drawer: Boolean,
    modifier: Modifier = Modifier,
    onCompany: () -> Unit,
    onSelect: (StudioSection) -> Unit,
) {
    // In drawer mode the label becomes the pane title below; in sidebar mode it is resolved but
    // not attached.
    val menuLabel = stringResource(if (drawer) R.string.sw_nav_menu else R.string.sw_nav_overview)
    InUCarWarmCanvas(
        modifier
            .fillMaxHeight()
            .semantics {
                // isTraversalGroup makes screen readers finish the panel before moving to other
                // content.
                isTraversalGroup = true
                if (drawer) paneTitle = menuLabel
            },
    ) {
        // The menu can be taller than the screen, so the whole column scrolls, header and version
        // text included.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(InUCarSpacing.m),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start,
        ) {
            // Tappable studio header.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = InUCarLayout.minimumTarget)
                    .clip(RoundedCornerShape(InUCarRadius.control))
                    .clickable(role = Role.Button, onClick = onCompany)
                    .padding(InUCarSpacing.s),
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge's semantics are cleared; the clickable header is announced through its
                // name and caption text.
                StudioIdentityBadge(
                    company,
                    logo,
                    Modifier
                        .size(InUCarLayout.minimumTarget)
                        .clearAndSetSemantics {},
                )
                Column(Modifier.weight(1f)) {
                    // A blank or whitespace-only company name falls back to the generic studio
                    // label; other names are shown trimmed.
                    val name = company.trim().ifEmpty { stringResource(R.string.sw_nav_your_studio) }
                    Text(
                        name,
                        style = InUCarType.heading,
                    )
                    StudioWorkspaceTierCaption(tier)
                }
            }
            // Each group is its own selectable group.
            studioMenuGroups(drawer = drawer).forEach { group ->
                Column(
                    Modifier.selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only groups with a title get a heading; the first sidebar group has none.
                    group.title?.let { title ->
                        Text(
                            text = stringResource(title),
                            modifier = Modifier
                                .padding(horizontal = InUCarSpacing.s)
                                .semantics { heading() },
                            color = InUCarPalette.secondaryText,
                            style = InUCarType.stamp,
                        )
                    }
                    // Every row forwards its tap, including the active row and sections that are
                    // not open. Unlike the shelf, nothing is filtered here.
                    group.sections.forEach { section ->
                        StudioNavigationRow(
                            section = section,
                            tier = tier,
                            active = selected == section,
                            onClick = { onSelect(section) },
                        )
                    }
                }
            }
            // The version line is shown only in drawer mode.
            if (drawer) {
                val context = LocalContext.current
                // Keyed on context, so the package manager is queried once per context rather than
                // on every recomposition.
                val info = remember(context) {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                // A null versionName becomes an empty string. PackageInfoCompat reads the long
                // version code the same way on every API level.
                Text(
                    text = stringResource(
                        R.string.sw_nav_version,
                        info.versionName ?: "",
                        PackageInfoCompat.getLongVersionCode(info).toString(),
                    ),
                    modifier = Modifier.padding(InUCarSpacing.s),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
            }
        }
    }
}

/**
 * Shows the workspace tier as a caption. The when has no else, so it compiles only while these
 * three branches cover every StudioTier; a new tier must be added here.
 */
@Composable
fun StudioWorkspaceTierCaption(tier: StudioTier) {
    val tierLabel = stringResource(
        when (tier) {
            StudioTier.Lite -> R.string.sw_nav_lite
            StudioTier.Standard -> R.string.sw_nav_standard
            StudioTier.Max -> R.string.sw_nav_max
        },
    )
    // The resolved tier label is passed as the format argument of the caption string before
    // inUCarBrandText is applied.
    Text(
        text = inUCarBrandText(
            stringResource(R.string.sw_nav_tier_caption, tierLabel),
        ),
        color = InUCarPalette.secondaryText,
        style = InUCarType.label,
    )
}

/**
 * One sidebar or drawer menu row: icon, title, an optional badge line, and a trailing lock when
 * access reports a status.
 */
@Composable
private fun StudioNavigationRow(
    section: StudioSection,
    tier: StudioTier,
    active: Boolean,
    onClick: () -> Unit,
) {
    // Access is resolved once. Its status drives the tint, the state description and the lock
    // icon; its badge drives the extra line.
    val access = section.access(tier)
    val status = access.status?.let { stringResource(it) }
    // Sections that are not open stay selectable; their status is exposed as a
    // state description and a trailing lock icon.
    Surface(
        shape = RoundedCornerShape(InUCarRadius.control),
        color = if (active) MaterialTheme.colorScheme.secondaryContainer else InUCarPalette.elevated,
    ) {
        // selectable merges the row's children for accessibility, so the title text becomes the
        // row's spoken name, with no separate content description.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = InUCarLayout.minimumTarget)
                .selectable(
                    selected = active,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics {
                    // The status is added as a state description only for sections that are not
                    // open; open rows announce just their title.
                    if (status != null) stateDescription = status
                }
                .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Active wins over status: an active section that is not open is still gold and still
            // shows the trailing lock.
            val tint = when {
                active -> InUCarPalette.gold
                status != null -> InUCarPalette.secondaryText
                else -> InUCarPalette.primaryText
            }
            Icon(
                painter = painterResource(section.icon),
                contentDescription = null,
                modifier = Modifier.size(InUCarSpacing.xl),
                tint = tint,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = inUCarBrandText(stringResource(section.title)),
                    color = tint,
                    style = InUCarType.support,
                )
                // The badge is visual only; its semantics are cleared so it is not read out with
                // the row.
                access.badge?.let { badge ->
                    Text(
                        text = stringResource(badge),
                        modifier = Modifier.clearAndSetSemantics {},
                        color = InUCarPalette.gold,
                        style = InUCarType.label,
                    )
                }
            }
            // The trailing lock appears under the same non-null status check as the state
            // description, so sight and sound agree.
            if (status != null) {
                Icon(
                    painterResource(R.drawable.papers_journal_lock),
                    contentDescription = null,
                    modifier = Modifier.size(InUCarSpacing.l),
                    tint = InUCarPalette.secondaryText,
                )
            }
        }
    }
}

/**
 * Narrow edge strip that opens the navigation drawer on a horizontal swipe
 * longer than 40 dp. It is excluded from system gestures so the system back
 * swipe does not take it.
 */
@Composable
fun StudioDrawerEdge(
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    val density = LocalDensity.current
    // The threshold is turned into pixels because drag amounts arrive in pixels; at density 2 it
    // is 80 px.
    val swipeThreshold = with(density) { 40.dp.toPx() }
    // rememberUpdatedState lets the gesture block, keyed only on the threshold, call the latest
    // onOpen without restarting detection when the callback changes.
    val currentOnOpen by rememberUpdatedState(onOpen)
    // heightIn(max = 160.dp) comes before fillMaxHeight, so the strip fills the available height
    // but never more than 160 dp.
    Box(
        modifier = modifier
            .width(InUCarSpacing.m)
            .heightIn(max = 160.dp)
            .fillMaxHeight()
            .systemGestureExclusion()
            .pointerInput(swipeThreshold) {
                // The total is reset on every drag start, and each move is consumed so parents do
                // not also take the drag. Only a net positive drag past the threshold opens the
                // drawer. Example at density 2: moves of 30 px and 30 px total 60 px, short of 80
                // px, so nothing happens; leftward or cancelled drags never open it.
                var cumulative = 0f
                detectHorizontalDragGestures(
                    onDragStart = { cumulative = 0f },
                    onHorizontalDrag = { change, amount ->
                        change.consume()
                        cumulative += amount
                    },
                    onDragEnd = {
                        if (cumulative > swipeThreshold) currentOnOpen()
                    },
                )
            },
    )
}
