/*
 * Renders the studio workspace a team member sees: a pull-to-refresh list with a close button and
 * studio title, a card naming the member and role, an optional chat slot, a section switcher, and
 * then orders, clients or cars from the member's book. The caller owns all data and loading state
 * and passes callbacks for closing, refreshing and advancing an order. The only state kept here is
 * the requested section, which is saved across configuration changes. Notices for offline, error
 * and missing book are chosen in that order of precedence, and any book that is present is still
 * listed below them. The role shapes what appears: Admin adds the chat, Master hides money
 * amounts, and the role's section list limits the switcher.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.text.NumberFormat
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.data.StudioMemberBook
import ru.rennono.inucar.data.StudioMemberCar
import ru.rennono.inucar.data.StudioMemberClient
import ru.rennono.inucar.data.StudioMemberOrder
import ru.rennono.inucar.data.StudioMemberOrderStatus
import ru.rennono.inucar.data.StudioMemberRole
import ru.rennono.inucar.data.StudioMemberSection
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.studiowork.StudioDashboardCard
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * Draws the whole screen from its parameters and never changes the book itself. User actions go
 * back through onClose, onRefresh or onAdvance.
 */
@Composable
fun StudioMemberWorkspace(
    member: StudioMembership,
    book: StudioMemberBook?,
    loading: Boolean,
    offline: Boolean,
    error: String?,
    canAdvance: Boolean,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
    onAdvance: (StudioMemberOrder) -> Unit,
    chat: @Composable () -> Unit,
) {
    val sections = member.role.sections
    // The saved choice is kept even when the role's section list lacks it, and the shown section
    // then falls back to Orders. For example, a saved Cars with sections [Orders, Clients] shows
    // Orders, and Cars comes back if the list later includes it again.
    var requestedSection by rememberSaveable { mutableStateOf(StudioMemberSection.Orders) }
    val selectedSection = if (requestedSection in sections) {
        requestedSection
    } else {
        StudioMemberSection.Orders
    }
    val haptic = LocalHapticFeedback.current
    val updateLabel = stringResource(R.string.garage_classic_update)
    // Refreshing is blocked while a load runs or the device is offline. The pull gesture, the
    // retry button and the accessibility action all go through this flag.
    val canRefresh = !loading && !offline
    // canRefresh is a remember key, so the lambda is rebuilt when the flag flips. The inner check
    // turns a call made while disabled into a no-op instead of a second load.
    val refresh = remember(canRefresh, haptic, onRefresh) {
        {
            if (canRefresh) {
                haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                onRefresh()
            }
        }
    }

    InUCarWarmCanvas(
        Modifier
            .fillMaxSize()
            .testTag("studio-member-shell"),
    ) {
        // The spinner shows only for a reload with a book already on screen. A first load with no
        // book shows the loading notice instead, and the spinner never shows while offline.
        PullToRefreshBox(
            isRefreshing = loading && book != null && !offline,
            onRefresh = refresh,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = InUCarSpacing.pageInset,
                    vertical = InUCarSpacing.m,
                ),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            ) {
                item(key = "toolbar") {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        TextButton(
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                                onClose()
                            },
                            modifier = Modifier
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .testTag("studio-member-close"),
                        ) { CloseButtonLabel() }
                        Text(
                            text = inUCarBrandText(member.ownerStudioName),
                            style = InUCarType.title,
                            modifier = Modifier.semantics { heading() },
                        )
                    }
                }

                item {
                    MemberCard(
                        title = member.displayName,
                        subtitle = stringResource(
                            R.string.profil_member_role_studio,
                            stringResource(member.role.label),
                            member.ownerStudioName,
                        ),
                        modifier = if (canRefresh && error == null) {
                            Modifier.semantics {
                                customActions = listOf(
                                    CustomAccessibilityAction(updateLabel) {
                                        refresh()
                                        true
                                    },
                                )
                            }
                        } else {
                            Modifier
                        },
                    )
                }

                if (member.role == StudioMemberRole.Admin) item { chat() }

                // A role with a single section gets no switcher.
                if (sections.size > 1) {
                    item {
                        // Tapping the section that is already selected does nothing: no haptic and
                        // no state write.
                        MemberSections(
                            sections = sections,
                            selected = selectedSection,
                            onSelect = {
                                if (selectedSection != it) {
                                    haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                                    requestedSection = it
                                }
                            },
                        )
                    }
                }

                when {
                    // Only the first matching branch is shown, so offline wins over an error and
                    // an error wins over a missing book. An error that arrives while offline stays
                    // hidden until the device is online again.
                    offline -> item { OfflineNotice() }
                    error != null -> item {
                        InUCarState(
                            kind = InUCarStateKind.Error,
                            title = error,
                            modifier = Modifier.testTag("studio-member-error"),
                            action = if (canRefresh) {
                                // Retry appears only when a refresh could run, so while loading or
                                // offline the error shows without an action.
                                InUCarStateAction(
                                    label = stringResource(R.string.retry),
                                    onClick = refresh,
                                )
                            } else {
                                null
                            },
                        )
                    }

                    // A missing book with no offline or error state is presented as still loading.
                    book == null -> item { NoBookNotice() }
                }

                // This runs regardless of the notice above, so a book already held stays listed
                // under the offline or error notice.
                book?.let { content ->
                    when (selectedSection) {
                        StudioMemberSection.Orders -> {
                            // Masters get a message about assigned orders and other roles a
                            // general one. The items call below still runs but adds no rows for an
                            // empty list.
                            if (content.sortedOrders.isEmpty()) {
                                item {
                                    InUCarState(
                                        kind = InUCarStateKind.Empty,
                                        title = stringResource(
                                            if (member.role == StudioMemberRole.Master) {
                                                R.string.profil_member_no_assigned_orders
                                            } else {
                                                R.string.profil_member_no_orders
                                            },
                                        ),
                                    )
                                }
                            }
                            // LazyColumn keys must be unique; two orders with the same id would
                            // make Compose throw. The same holds for the client and car ids below.
                            items(
                                items = content.sortedOrders,
                                key = { order -> order.id },
                            ) { order ->
                                MemberOrder(order, content, canAdvance) {
                                    haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                                    onAdvance(order)
                                }
                            }
                        }

                        StudioMemberSection.Clients -> {
                            if (content.clients.isEmpty()) {
                                item { EmptyClientsNotice() }
                            }
                            // Clients are sorted by name and cars by title here on every
                            // recomposition, while orders use the book's sortedOrders as given.
                            items(
                                items = content.clients.sortedBy { it.name },
                                key = { client -> client.id },
                            ) { CustomerRow(it) }
                        }

                        StudioMemberSection.Cars -> {
                            if (content.cars.isEmpty()) {
                                item { EmptyCarsNotice() }
                            }
                            items(
                                items = content.cars.sortedBy { it.title },
                                key = { car -> car.id },
                            ) { CarRow(it, content) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the section switcher in one of two layouts, chosen from the available width and the font
 * scale. Both layouts call onSelect with the tapped section and mark the one equal to selected.
 */
@Composable
private fun MemberSections(
    sections: List<StudioMemberSection>,
    selected: StudioMemberSection,
    onSelect: (StudioMemberSection) -> Unit,
) {
    val description = stringResource(R.string.profil_company_section)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .testTag("studio-member-sections")
            .semantics { contentDescription = description },
    ) {
        // Narrow screens and large font scales get a vertical list instead of segments.
        if (
            maxWidth < InUCarLayout.entryMinimumWidth ||
            LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
        ) {
            // selectableGroup marks the chips as one selection group for accessibility services.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
            ) {
                sections.forEach { section ->
                    FilterChip(
                        selected = selected == section,
                        onClick = { onSelect(section) },
                        label = {
                            Text(
                                text = stringResource(section.label),
                                style = InUCarType.support,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = InUCarLayout.minimumTarget),
                    )
                }
            }
        } else {
            // itemShape rounds the outer corners of the first and last button from index and
            // count. The empty icon slot replaces the default selection checkmark, so labels keep
            // their full width.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                sections.forEachIndexed { index, section ->
                    SegmentedButton(
                        selected = selected == section,
                        onClick = { onSelect(section) },
                        shape = SegmentedButtonDefaults.itemShape(index, sections.size),
                        modifier = Modifier.heightIn(min = InUCarLayout.minimumTarget),
                        colors = SegmentedButtonDefaults.colors(
                            activeContentColor = InUCarPalette.gold,
                            activeBorderColor = InUCarPalette.gold,
                        ),
                        icon = {},
                        label = {
                            Text(
                                text = stringResource(section.label),
                                style = InUCarType.support,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one order card with these parts: number and status as a merged heading, the car and client
 * if the book resolves them, the item lines, an optional note, the total with the amount from
 * remainingRubles, and a button to the next status.
 */
@Composable
private fun MemberOrder(
    order: StudioMemberOrder,
    book: StudioMemberBook,
    canAdvance: Boolean,
    onAdvance: () -> Unit,
) {
    // Masters never see the total; a null here also hides the amount line below.
    val total = (order.totalRubles).takeUnless { book.role == StudioMemberRole.Master }
    // This value is shown second on the amount line and is passed to next(). A null hides the
    // amount line.
    val paid = book.remainingRubles(order)
    // next() picks the following status from the role and that amount. A null result means this
    // order gets no advance button.
    val nextStatus = order.status.next(book.role, paid)
    // Numbers follow the app language's format locale, not the device locale.
    val rubleFormat = NumberFormat.getIntegerInstance(AppLanguage.current().formatLocale)
    StudioDashboardCard {
        FlowRow(
            modifier = Modifier.semantics(mergeDescendants = true) { heading() },
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            Text(
                text = stringResource(R.string.profil_member_order_number, order.number),
                style = InUCarType.heading,
            )
            Text(
                text = stringResource(order.status.label),
                style = InUCarType.support,
                color = InUCarPalette.gold,
            )
        }

        // A car or client id that the book cannot resolve just leaves that line out.
        book.car(order.carID)?.let { car ->
            Text(text = memberDetails(car.title, car.plate), style = InUCarType.body)
        }
        book.client(order.clientID)?.let { client ->
            Text(
                text = client.name,
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
            )
        }
        order.items.forEach { line ->
            FlowRow(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // A quantity of 1 or less shows the bare name. A quantity of 3 uses the quantity
                // string with the name and 3.
                Text(
                    text = if (line.quantity > 1) {
                        stringResource(R.string.profil_member_quantity, line.name, line.quantity)
                    } else {
                        line.name
                    },
                    style = InUCarType.support,
                )
                // Line prices are hidden from Masters and for lines without a price. The price is
                // widened to Long before multiplying, so a price of 1500 with quantity 3 gives
                // 4500 computed in Long arithmetic.
                line.priceRubles?.takeIf { book.role != StudioMemberRole.Master }?.let { price ->
                    Text(
                        text = stringResource(
                            R.string.profil_member_rubles,
                            rubleFormat.format(price.toLong() * line.quantity),
                        ),
                        style = InUCarType.dataMedium,
                        color = InUCarPalette.secondaryText,
                    )
                }
            }
        }
        order.note?.takeIf { it.isNotBlank() }?.let { note ->
            Text(
                text = note,
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
            )
        }
        // Both values are needed, so Masters and orders without an amount from remainingRubles get
        // no line. A negative amount is shown as 0. The text is gold while the amount is above
        // zero and success-colored at zero or below, so -200 reads 0 in the success color.
        if (total != null && paid != null) {
            Text(
                text = stringResource(
                    R.string.profil_member_amount,
                    stringResource(R.string.profil_member_rubles, rubleFormat.format(total)),
                    stringResource(
                        R.string.profil_member_rubles,
                        rubleFormat.format(paid.coerceAtLeast(0L)),
                    ),
                ),
                style = InUCarType.dataMedium,
                color = if (paid > 0L) InUCarPalette.gold else InUCarPalette.success,
            )
        }
        // When canAdvance is false the button is still drawn but disabled, so the next status
        // stays visible.
        nextStatus?.let { status ->
            InUCarButton(
                text = stringResource(
                    R.string.profil_member_advance,
                    stringResource(status.label),
                ),
                onClick = onAdvance,
                modifier = Modifier.testTag("studio-member-advance-${order.number}"),
                enabled = canAdvance,
            )
        }
    }
}

/**
 * Merges title and subtitle into one accessibility node. The caller's modifier comes first, so its
 * custom actions land on that same node. A blank subtitle is not drawn.
 */
@Composable
private fun MemberCard(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    StudioDashboardCard(
        modifier = modifier.semantics(mergeDescendants = true) {},
        spacing = InUCarSpacing.xs,
    ) {
        Text(
            text = inUCarBrandText(title),
            style = InUCarType.heading,
        )
        if (subtitle.isNotBlank()) {
            Text(
                text = inUCarBrandText(subtitle),
                style = InUCarType.support,
                color = InUCarPalette.secondaryText,
            )
        }
    }
}

@Composable
private fun CustomerRow(client: StudioMemberClient) {
    // A client with no phone passes an empty subtitle, which MemberCard leaves out.
    MemberCard(title = client.name, subtitle = client.phone.orEmpty())
}

@Composable
private fun CarRow(car: StudioMemberCar, book: StudioMemberBook) {
    // The subtitle joins the plate and the owner's name. An unknown owner or a blank plate drops
    // out, and only the other part shows.
    MemberCard(title = car.title, subtitle = memberDetails(car.plate, book.client(car.clientID)?.name))
}

@Composable
private fun CloseButtonLabel() {
    Text(stringResource(R.string.swb_close))
}

@Composable
private fun OfflineNotice() {
    InUCarState(kind = InUCarStateKind.Offline, title = stringResource(R.string.profil_member_offline))
}

@Composable
private fun NoBookNotice() {
    // Uses the Loading kind because the workspace shows it when no book has arrived and neither
    // offline nor error applies.
    InUCarState(kind = InUCarStateKind.Loading, title = stringResource(R.string.profil_member_no_book))
}

@Composable
private fun EmptyClientsNotice() {
    InUCarState(kind = InUCarStateKind.Empty, title = stringResource(R.string.profil_member_no_clients))
}

@Composable
private fun EmptyCarsNotice() {
    InUCarState(kind = InUCarStateKind.Empty, title = stringResource(R.string.profil_member_no_cars))
}

/**
 * Drops null and blank parts and joins the rest with a spaced middle dot. For example, ("Sedan",
 * null, "X1") gives "Sedan · X1", and all-blank input gives an empty string.
 */
private fun memberDetails(vararg parts: String?): String =
    parts.filterNotNull().filter { it.isNotBlank() }.joinToString(" \u00B7 ")

/**
 * This when is exhaustive, as are the two label mappings below, so a new enum constant fails
 * compilation until a string is mapped for it.
 */
private val StudioMemberSection.label: Int
    get() = when (this) {
        StudioMemberSection.Orders -> R.string.profil_member_orders
        StudioMemberSection.Clients -> R.string.profil_member_clients
        StudioMemberSection.Cars -> R.string.profil_member_cars
    }

/**
 * Public, unlike the other two label mappings; here it supplies the role name in the member card
 * subtitle.
 */
val StudioMemberRole.label: Int
    get() = when (this) {
        StudioMemberRole.Master -> R.string.profil_member_master
        StudioMemberRole.Admin -> R.string.profil_member_admin
        StudioMemberRole.Manager -> R.string.profil_member_manager
    }

private val StudioMemberOrderStatus.label: Int
    get() = when (this) {
        StudioMemberOrderStatus.New -> R.string.profil_member_order_new
        StudioMemberOrderStatus.InWork -> R.string.profil_member_order_in_work
        StudioMemberOrderStatus.Ready -> R.string.profil_member_order_ready
        StudioMemberOrderStatus.Issued -> R.string.profil_member_order_issued
    }

/**
 * Formats with ru-RU grouping whatever the app language is, unlike MemberOrder. A non-breaking
 * space goes before the ruble sign so the sign never wraps onto its own line.
 */
fun studioRubles(value: Long): String =
    "${NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(value)}\u00A0₽"
