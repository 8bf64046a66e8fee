/*
 * Composes the studio owner's workspace and keeps its navigation as plain route strings: a
 * saveable list whose first entry is the section's root route and whose last entry is the page on
 * screen, plus a map of stacks saved per section root. The navigation functions (pop,
 * selectSection, openManagementRoot, openTryOn) replace these states with fresh copies and clear
 * the saved state of pages they pop or discard through the SaveableStateHolder.
 * StudioWorkspaceRoute splits the top route into a kind, an id and a query and picks the screen,
 * after checking the tier's access to the page's section. One StudioWorkspaceState, shared through
 * LocalStudioWorkspace, carries the book, notices and the open document.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.Wallet
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.settings.StudioPublicProfileScreen
import ru.rennono.inucar.feature.studiowork.settings.StudioStorage
import ru.rennono.inucar.feature.studiowork.settings.StudioStorageOnboarding
import ru.rennono.inucar.feature.studiowork.team.StudioTeamScreen
import ru.rennono.inucar.feature.studiowork.settings.StudioSettingsScreen
import ru.rennono.inucar.feature.studiowork.settings.StudioStorageScreen
import ru.rennono.inucar.feature.tryon.TryOnStudioCar
import ru.rennono.inucar.feature.tryon.TryOnStudioEntry
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.DirectoryWiring
import ru.rennono.inucar.ui.wiring.StudioBookWiring
import ru.rennono.inucar.ui.wiring.TryOnEntry
import ru.rennono.inucar.ui.wiring.TryOnWiring
import ru.rennono.inucar.ui.wiring.WiringScope

/** The workspace state of the owner workspace being shown; null outside it. */
internal val LocalStudioWorkspace = staticCompositionLocalOf<StudioWorkspaceState?> { null }

/**
 * Splits a route into its kind and id: "order/42" has kind "order" and id "42", while a route
 * without it, such as a section root, has an empty id.
 */
private const val ChildSeparator = '/'

/**
 * The owner's studio workspace: the section navigation (sidebar on wide screens, drawer and
 * bottom shelf on phones), one back stack of routes per section, quick actions and the sections.
 */
@Composable
fun StudioWorkspace(
    scope: WiringScope,
    studio: StudioAccount,
    wallet: Wallet?,
    overlayOpen: Boolean,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    linkRegistrar: ((String) -> Boolean) -> () -> Unit,
) {
    val accountId = scope.handle?.accountId
    val records = scope.records
    // Nothing else composes until the wiring has both an account handle and records, so the
    // workspace state below is only built with a real account id and records.
    if (accountId == null || records == null) {
        InUCarState(InUCarStateKind.Loading, modifier = modifier)
        return
    }
    val context = LocalContext.current
    // Holds the newest scope, so the lambdas handed to the state read the current handle and token
    // even though the state is kept across recompositions that bring a different scope object.
    val live = rememberUpdatedState(scope)
    val stateScope = rememberCoroutineScope()
    // A new state is built only when the account, the records or the scope's generation changes;
    // every effect keyed by state below then restarts against it.
    val state = remember(accountId, records, scope.generation) {
        // isOwnerCurrent is true only while the latest scope is current and still belongs to the
        // account this state was built for; refreshAfter401 yields null when there is no handle or
        // no rejected value to refresh from.
        StudioWorkspaceState(
            context = context,
            accountID = accountId,
            records = records,
            scope = stateScope,
            syncStudio = { AccountWiring.syncStudioNow(live.value) },
            refreshAfter401 = { rejected ->
                val handle = live.value.handle
                if (handle == null || rejected == null) null else AccountWiring.refreshAfter401(handle, rejected)
            },
            isOwnerCurrent = { live.value.isCurrent() && live.value.handle?.accountId == accountId },
            accessToken = { live.value.accessToken() },
        )
    }
    val tier = StudioTier.from(studio.tier)
    // Runs after each committed composition, pushing the studio's current tier and storage into
    // the long-lived state without rebuilding it.
    SideEffect {
        state.studioTier = studio.tier
        state.storageMode = studio.storage
        // Remote signing is a Max feature; it also needs server storage (checked by the state).
        state.remoteSignAvailable = tier == StudioTier.Max
    }
    // Loading, book observation and the link retry loop run as separate coroutines; each is
    // cancelled and restarted when the state is replaced, and cancelled when the workspace leaves
    // composition.
    LaunchedEffect(state) { state.load() }
    LaunchedEffect(state) { state.observeBook() }
    LaunchedEffect(state) { runLinkRetryLoop(state) }

    val haptics = LocalHapticFeedback.current
    val holder = rememberSaveableStateHolder()
    // The open stack of routes, starting at Home. first() and last() are read without checks
    // throughout this file, so it must never be empty; pop keeps at least one entry. Keyed by
    // account, so another account starts fresh.
    val routes = rememberSaveable(accountId) { mutableStateOf(arrayListOf(StudioSection.Home.route)) }
    // Stacks of sections left through selectSection, keyed by each section's root route, so
    // returning to a section brings back the pages that were open in it.
    val sectionStacks = rememberSaveable(accountId) { mutableStateOf(HashMap<String, ArrayList<String>>()) }
    // An empty id means the try-on has no studio car.
    val tryOnCarId = rememberSaveable(accountId) { mutableStateOf("") }
    // Whether the car chooser is open, and its search text; both survive recreation, so the dialog
    // comes back as it was.
    val chooseTryOnCar = rememberSaveable(accountId) { mutableStateOf(false) }
    val tryOnCarQuery = rememberSaveable(accountId) { mutableStateOf("") }
    val showQuickActions = rememberSaveable(accountId) { mutableStateOf(false) }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val chromeScope = rememberCoroutineScope()

    // Back is remembered per state, holder and exit callback, and is shared by BackHandler, the
    // phone header and every page's onBack.
    val back = remember(state, holder, onExit) { popAction(state, holder, onExit, routes, sectionStacks) }
    val select: (StudioSection) -> Unit = { section ->
        selectSection(haptics, state, drawer, chromeScope, routes, holder, sectionStacks, tryOnCarId, chooseTryOnCar, section)
    }
    // Opens a child page under a section (an order link, a quick action) after closing any
    // document; the new stack comes from studioSectionRoutes with reselect off.
    val openChild: (StudioSection, String) -> Unit = { section, child ->
        state.closePdf()
        routes.value = ArrayList(studioSectionRoutes(routes.value, null, section, child, reselect = false))
    }
    // A fresh list is assigned rather than the old one changed, since only a new value notifies
    // the composition reading routes; the navigation functions below follow the same rule.
    val push: (String) -> Unit = { route -> routes.value = ArrayList(routes.value + route) }
    val openTryOnCar = remember(state) { OpenTryOnAction(haptics, state, tryOnCarId, routes, chooseTryOnCar, tryOnCarQuery) }
    val openManagement = remember(state, holder) { OpenManagementRootAction(state, routes, holder) }

    // Order links from outside open the order when this workspace has it.
    DisposableEffect(state, linkRegistrar) {
        // The handler answers false while the book is not loaded or has no such order, leaving the
        // link to its caller; the registration is undone when the state or the registrar changes.
        val unregister = linkRegistrar { orderId ->
            val order = state.book?.order(orderId) ?: return@linkRegistrar false
            openChild(StudioSection.Orders, "order/${order.id}")
            true
        }
        onDispose { unregister() }
    }
    // Disabled while an overlay is open, so that overlay receives Back instead of the workspace.
    BackHandler(enabled = !overlayOpen, onBack = back)

    val book = state.book
    // The highlighted section follows the root of the stack, not the page on top.
    val selected = StudioSection.fromRoute(routes.value.first())
    val logo = state.studioAttachment(book?.company?.logoFileName)
    val snackbar = remember { SnackbarHostState() }
    val notice = state.notice
    // Keyed by the notice, so each new notice restarts the effect; showSnackbar suspends until the
    // snackbar goes away, and only then is the notice cleared from the state.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbar.showSnackbar(context.getString(notice))
            state.dismissNotice()
        }
    }

    // A studio that has not chosen where its book lives starts with that choice, then its company.
    val onboarding = rememberSaveable(accountId) { mutableStateOf(StudioStorage.from(studio.storage) == null) }
    // Everything below, dialogs included, can read the state through LocalStudioWorkspace, as the
    // car chooser does for photos.
    CompositionLocalProvider(LocalStudioWorkspace provides state) {
        if (onboarding.value) {
            val company = book?.company
            // Onboarding waits for the book's company, since the company screen inside it edits
            // that record.
            if (company == null) {
                InUCarState(InUCarStateKind.Loading, modifier = modifier)
            } else {
                Box(modifier) {
                    // onFinish leaves onboarding only from flushCompany's callback, so the
                    // workspace opens after the pending company edit is committed; the copy
                    // actions are remembered per live scope.
                    StudioStorageOnboarding(
                        studio = studio,
                        accessToken = { live.value.accessToken() },
                        companyName = (state.companyDraft ?: company).name,
                        onSaved = { updated -> stateScope.launch { afterStudioStorageSaved(updated, live) } },
                        onFinish = { state.flushCompany { onboarding.value = false } },
                        prepareLocalCopy = remember(live) { prepareLocalCopyAction(live) },
                        prepareServerCopy = remember(live) { prepareServerCopyAction(live) },
                        changeStorage = { current, target, consent ->
                            StudioBookWiring.changeStorage(live.value, current, target, consent)
                        },
                    ) {
                        StudioCompanyScreen(state, state.companyDraft ?: company)
                    }
                }
            }
        } else {
            BoxWithConstraints(modifier) {
                // Width picks the layout: at or above the wide threshold a sidebar sits beside the
                // content, below it the drawer, header and shelf are used. The shelf turns compact
                // when the height is under half that threshold.
                val wide = maxWidth >= InUCarLayout.wideThreshold
                val compactShelf = maxHeight < InUCarLayout.wideThreshold / 2
                val focus = remember { FocusRequester() }
                // Shortcuts are rebuilt only when the tier changes; the handler itself is built on
                // each composition, so it sees the current layout, overlay state and stacks.
                val shortcuts = remember(tier) { studioSectionShortcuts(tier) }
                val shortcutHandler = StudioWorkspaceShortcutHandler(
                    shortcuts, wide, overlayOpen, haptics, state, drawer, chromeScope, routes, holder, sectionStacks,
                    tryOnCarId, chooseTryOnCar,
                )
                // On wide screens the root asks for focus once so keyboard shortcuts reach the
                // preview key handler; runCatching keeps a failed focus request from propagating.
                if (wide) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                val rootModifier = Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent(shortcutHandler)
                    .focusRequester(focus)
                    .focusable()
                // Shared by both layouts: shows only the top route, with the document preview and
                // snackbar drawn above it.
                val content: @Composable (Modifier) -> Unit = { contentModifier ->
                    Box(contentModifier) {
                        val route = routes.value.last()
                        // Saved state is keyed by the route string, so a page under the top keeps
                        // its scroll and fields while covered, and the navigation functions remove
                        // the key when a page is dropped. Two stacked pages with the same route
                        // share that state.
                        holder.SaveableStateProvider(route) {
                            StudioWorkspaceRoute(
                                route = route,
                                routes = routes.value,
                                scope = scope,
                                live = live,
                                studio = studio,
                                wallet = wallet,
                                tier = tier,
                                state = state,
                                tryOnCarId = tryOnCarId.value,
                                onExit = onExit,
                                onBack = back,
                                onPush = push,
                                onChangeTryOnCar = { chooseTryOnCar.value = true },
                                onSection = select,
                                onTryOn = openTryOnCar,
                            )
                        }
                        // An open document covers the page; Back or its close button returns to it.
                        state.pdf?.let { StudioPdfPreview(it) }
                        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
                    }
                }
                if (wide) {
                    Row(rootModifier) {
                        StudioNavigationPanel(
                            selected = selected,
                            tier = tier,
                            company = book?.company?.name.orEmpty(),
                            logo = logo,
                            drawer = false,
                            modifier = Modifier.width(InUCarLayout.sidebarWidth),
                            onCompany = openManagement,
                            onSelect = select,
                        )
                        // The content takes all the width left beside the fixed-width sidebar.
                        content(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    // Handed to the scroll connection attached to the content; while true, the
                    // shelf hides on pages above a section's root.
                    val collapsed = remember { mutableStateOf(false) }
                    val density = LocalDensity.current.density
                    val collapse = remember(density) { CollapseOnScrollConnection(density, collapsed) }
                    // Swipe gestures are on only while the drawer is open, so a swipe can close it
                    // but not open it; the menu button and the edge handle open it instead.
                    ModalNavigationDrawer(
                        drawerState = drawer,
                        modifier = rootModifier,
                        gesturesEnabled = drawer.isOpen,
                        drawerContent = {
                            ModalDrawerSheet {
                                // In the drawer, the company header also closes the drawer as it
                                // opens the management root.
                                StudioNavigationPanel(
                                    selected = selected,
                                    tier = tier,
                                    company = book?.company?.name.orEmpty(),
                                    logo = logo,
                                    drawer = true,
                                    onCompany = {
                                        chromeScope.launch { drawer.close() }
                                        openManagement()
                                    },
                                    onSelect = select,
                                )
                            }
                        },
                    ) {
                        Column(Modifier.fillMaxSize()) {
                            StudioWorkspaceTopRow(
                                canGoBack = routes.value.size > 1,
                                onBack = back,
                                onMenu = { chromeScope.launch { drawer.open() } },
                            )
                            Box(Modifier.weight(1f).fillMaxWidth()) {
                                content(Modifier.fillMaxSize().nestedScroll(collapse))
                                StudioDrawerEdge(Modifier.align(Alignment.CenterStart)) {
                                    chromeScope.launch { drawer.open() }
                                }
                            }
                            // At a section's root the shelf is always shown, whatever the scroll.
                            if (!collapsed.value || routes.value.size == 1) {
                                StudioPhoneShelf(
                                    selected = selected,
                                    tier = tier,
                                    compact = compactShelf,
                                    enabled = !overlayOpen,
                                    onSelect = select,
                                    onAdd = { showQuickActions.value = true },
                                )
                            }
                        }
                    }
                }
            }
            // Each quick action opens a new-record page under its section; the try-on action opens
            // the car chooser instead.
            if (showQuickActions.value) {
                StudioQuickActions(
                    actions = studioQuickActions(tier.finance),
                    onDismiss = { showQuickActions.value = false },
                    onSelect = { action ->
                        showQuickActions.value = false
                        when (action) {
                            StudioQuickAction.order -> openChild(StudioSection.Orders, "order/new")
                            // A booking starts the same new-order page, but under the Booking
                            // section.
                            StudioQuickAction.booking -> openChild(StudioSection.Booking, "order/new")
                            StudioQuickAction.client -> openChild(StudioSection.Clients, "client/new")
                            StudioQuickAction.car -> openChild(StudioSection.Cars, "car/new")
                            // The expense form lives under Finance.
                            StudioQuickAction.expense -> openChild(StudioSection.Finance, "expense")
                            StudioQuickAction.tryOn -> chooseTryOnCar.value = true
                        }
                    },
                )
            }
            // The chooser needs the book's cars, so it stays hidden until the book is loaded.
            if (chooseTryOnCar.value && book != null) {
                StudioTryOnCarChooser(
                    cars = book.cars,
                    query = tryOnCarQuery,
                    onDismiss = { chooseTryOnCar.value = false },
                    onChoose = openTryOnCar,
                )
            }
        }
    }
}

/** Phone header: the menu button and, below a section's root, the back button. */
@Composable
private fun StudioWorkspaceTopRow(canGoBack: Boolean, onBack: () -> Unit, onMenu: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget)
            .padding(horizontal = InUCarSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onMenu) {
            Icon(painterResource(android.R.drawable.ic_menu_sort_by_size), stringResource(R.string.sw_nav_menu))
        }
        // The back button shows only above a section's root.
        if (canGoBack) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.handbook_back), stringResource(R.string.back))
            }
        }
    }
}

/** One route of the workspace: a section root or a page below it. */
@Composable
private fun StudioWorkspaceRoute(
    route: String,
    routes: List<String>,
    scope: WiringScope,
    live: State<WiringScope>,
    studio: StudioAccount,
    wallet: Wallet?,
    tier: StudioTier,
    state: StudioWorkspaceState,
    tryOnCarId: String,
    onExit: () -> Unit,
    onBack: () -> Unit,
    onPush: (String) -> Unit,
    onChangeTryOnCar: () -> Unit,
    onSection: (StudioSection) -> Unit,
    onTryOn: (String) -> Unit,
) {
    // Every page, detail pages too, is guarded by the access of the section it belongs to.
    val guarded = studioProtectedSection(route) ?: StudioSection.fromRoute(routes.first())
    // The guarded section is the page's own protected section when studioProtectedSection names
    // one, else the section at the stack's root; with neither, the page is open. Any access other
    // than Open shows the locked screen instead of the page.
    val access = guarded?.access(tier) ?: StudioNavAccess.Open
    if (guarded != null && access != StudioNavAccess.Open) {
        StudioLockedSectionScreen(guarded, access)
        return
    }
    // Try-on is matched before the book check because it reads the book only for an optional car.
    if (route == StudioSection.TryOn.route) {
        StudioWorkspaceTryOn(scope, live, state, tryOnCarId, onExit, onBack, onChangeTryOnCar)
        return
    }
    // Every other page needs the loaded book. The Finance preparation below runs only then, only
    // while the stack's root is Finance and the state is editable, and being keyed by state it
    // does not restart on recomposition.
    val book = state.book
    if (book == null) {
        InUCarState(InUCarStateKind.Loading, modifier = Modifier.fillMaxSize())
        return
    }
    // The Finance section makes its default accounts and articles as it opens.
    if (routes.first() == StudioSection.Finance.route && state.editable) LaunchedEffect(state) { prepareFinanceSection(state) }
    // storageScope is tied to this page's composition; the storage screen's onSaved launches
    // afterStudioStorageSaved in it.
    val store = state.storage
    val storageScope = rememberCoroutineScope()
    // A page below the settings hub keeps its whole route ("settings/company"), so it does not
    // resolve to the hub itself.
    val kind = route.substringBefore('?').let { if (it.startsWith(StudioSection.Settings.route + ChildSeparator)) it else it.substringBefore(ChildSeparator) }
    // The id is what follows the first separator, without the query: "order/42?client=7" gives
    // "42", "settings/storage" gives "storage", and a bare section root gives "".
    val id = route.substringAfter(ChildSeparator, "").substringBefore('?')
    // For "order/new?client=7&car=3" this holds client=7 and car=3; pairs without '=' are dropped.
    val query = studioRouteQuery(route)
    // openOrder, openClient and openCar push a record's page above the current one; replaceWith,
    // below, first drops the current page through onBack, so a finished creation page is not left
    // under the record it made.
    val openOrder: (String) -> Unit = { onPush("order/$it") }
    val openClient: (String) -> Unit = { onPush("client/$it") }
    val openCar: (String) -> Unit = { onPush("car/$it") }
    // A page that creates a record gives way to the record's own page.
    val replaceWith: (String) -> Unit = { next -> onBack(); onPush(next) }
    when (kind) {
        StudioSection.Home.route -> StudioHomeScreen(book, state, tier, openOrder)
        // Orders and Booking both create orders through the same "order/new" page; Booking is also
        // told whether writing is allowed right now, that is editable and not busy.
        StudioSection.Orders.route -> StudioOrdersScreen(book, state, openOrder, { onPush("order/new") }, openClient)
        StudioSection.Booking.route -> StudioBookingScreen(book, state.editable && !state.busy, { onPush("order/new") }, openOrder)
        // Finance links to Recurring and to the articles page, which reuses the references screen
        // opened on its articles.
        StudioSection.Finance.route -> StudioFinanceScreen(book, state, { onPush(StudioSection.Recurring.route) }, { onPush("articles") }, openOrder)
        StudioSection.Recurring.route -> StudioRecurringScreen(book, state)
        "articles" -> StudioReferencesScreen(book, tier, state, showArticlesInitially = true)
        "expense" -> StudioOperationForm(book, state, StudioOperationKind.expense, onClose = onBack)
        // Clients and Cars share one screen; its toggle moves to the other section through
        // onSection, so each section keeps its own stack.
        StudioSection.Clients.route, StudioSection.Cars.route -> StudioClientsScreen(
            book, state, kind == StudioSection.Cars.route,
            { cars -> onSection(if (cars) StudioSection.Cars else StudioSection.Clients) }, openClient, openCar,
        )
        StudioSection.References.route -> StudioReferencesScreen(book, tier, state)
        // The team screen gets the raw book JSON, or an empty object when nothing is loaded as
        // current.
        StudioSection.Staff.route -> StudioTeamScreen(
            studio = studio,
            studioName = book.company.name,
            rawBook = state.current?.raw ?: JsonObject(emptyMap()),
            accessToken = { live.value.accessToken() },
        )
        // A funnel chat opens "chat/<id>", with an empty id when there is none, which Messages
        // receives as null. A booked lead opens a new order preset with its client, plus its car
        // when known: client c1 with no car gives "order/new?client=c1".
        StudioSection.Funnel.route -> StudioFunnelScreen(book, state, { onPush("chat/${it.orEmpty()}") }) { booked ->
            onPush("order/new?client=${booked.clientId}" + booked.carId?.let { "&car=$it" }.orEmpty())
        }
        "chat" -> DirectoryWiring.Messages(scope, StudioChatSide.Studio, id.ifEmpty { null }, onBack)
        // A certificate without an id opens "certificate/new"; the form then looks the id up
        // ignoring case and gets null when no certificate matches.
        StudioSection.Certificates.route -> StudioCertificatesScreen(book) { certificate -> onPush("certificate/${certificate ?: "new"}") }
        "certificate" -> StudioCertificateForm(book, state, book.certificates.firstOrNull { it.id.equals(id, true) }, onBack)
        StudioSection.Report.route -> StudioReportScreen(book, state)
        // Account, language and regular mode all leave the workspace through onExit. The two
        // settings pages below are dispatched on their id, "company" or "storage"; any other id is
        // a missing record.
        StudioSection.Settings.route -> StudioSettingsScreen(
            studio = studio,
            book = book,
            store = store,
            onOpenCompany = { onPush("settings/company") },
            onOpenServices = { onPush(StudioSection.References.route) },
            onOpenStorage = { onPush("settings/storage") },
            onOpenTeam = { onPush(StudioSection.Staff.route) },
            onOpenAccount = onExit,
            onOpenLanguage = onExit,
            onRegularMode = onExit,
            email = scope.account?.email,
            wallet = wallet,
            homeLayout = state.homeLayout,
            logo = state.studioAttachment(book.company.logoFileName),
            archiveDeadline = scope.account?.studioArchive,
            replaceBook = remember(live) { replaceBookAction(live) },
        )
        "settings/company", "settings/storage" -> when (id) {
            "company" -> StudioCompanyScreen(state, state.companyDraft ?: book.company)
            "storage" -> StudioStorageScreen(
                studio = studio,
                accessToken = { live.value.accessToken() },
                onSaved = { updated -> storageScope.launch { afterStudioStorageSaved(updated, live) } },
                prepareLocalCopy = remember(live) { prepareLocalCopyAction(live) },
                prepareServerCopy = remember(live) { prepareServerCopyAction(live) },
                changeStorage = { current, target, consent ->
                    StudioBookWiring.changeStorage(live.value, current, target, consent)
                },
            )
            else -> StudioRecordMissing()
        }
        StudioSection.PublicProfile.route -> StudioPublicProfileScreen(
            studio = studio,
            company = book.company,
            services = book.services,
            accessToken = { live.value.accessToken() },
        )
        "client" -> if (id == "new") {
            // "client/new" shows the client dialog; saving replaces the dialog with the new
            // client's page, and onExisting replaces it with the page of the client it reports.
            StudioClientDialog(
                client = null,
                clients = book.clients,
                enabled = studioWriteEnabled(studioLicensed()) && !state.busy,
                onClose = onBack,
                onExisting = { replaceWith("client/${it.id}") },
                onSave = { client -> state.saveClient(client) { replaceWith("client/${client.id}") } },
                notice = state.notice,
            )
        } else if (book.client(id) == null) {
            // A client id no longer in the book, such as one removed elsewhere, shows the
            // missing-record page.
            StudioRecordMissing()
        } else {
            StudioClientScreen(book, state, id, { onPush("order/new?client=$id") }, openOrder, openCar, onBack)
        }
        "car" -> if (id == "new") {
            // A new car likewise gives way to the saved car's page.
            StudioCarDialog(null, null, book, state, onBack) { car -> replaceWith("car/${car.id}") }
        } else {
            val car = book.car(id)
            // The car page can start an order preset with its client and car, or open a try-on of
            // this car above the current page.
            if (car == null) StudioRecordMissing() else StudioCarScreen(
                state, car.clientID, car.id, {}, { client, carId -> onPush("order/new?client=$client&car=$carId") },
                { _, carId -> onTryOn(carId) }, openClient, openOrder, onBack,
            )
        }
        "order" -> if (id == "new") {
            // A new order takes its starting client, date and car from the query; absent keys come
            // through as null.
            StudioOrderEditor(
                book = book,
                state = state,
                order = null,
                initialClient = query["client"],
                initialDate = query["date"],
                initialCar = query["car"],
            ) { order -> replaceWith("order/${order.id}") }
        } else {
            // The overview opens its edit, sign, inspection and intake pages under the same order
            // id.
            StudioOrderOverview(
                book, state, tier, id, { onPush("order-edit/$id") }, { onPush("sign/$id") },
                { onPush("inspection/$id") }, { onPush("intake/$id") }, openClient,
            )
        }
        "order-edit", "sign", "inspection", "intake" -> {
            // All four sub-pages need the order, so a removed order shows the missing-record page;
            // the edit page returns through onBack after saving, and the kind left over in this
            // branch is the inspection page.
            val order = book.order(id)
            when {
                order == null -> StudioRecordMissing()
                kind == "order-edit" -> StudioOrderEditor(book, state, order, order.clientID, null, order.carID) { onBack() }
                kind == "sign" -> StudioSignScreen(book, order, state, onBack, onCompany = { onPush("settings/company") })
                kind == "intake" -> StudioIntakeScreen(state, order, onBack)
                else -> StudioInspectionScreen(state, order, { onPush("intake/${order.id}") }) { onPush("settings/company") }
            }
        }
        else -> StudioRecordMissing()
    }
}

/** The `key=value` pairs after a route's `?`. */
internal fun studioRouteQuery(route: String): Map<String, String> =
    route.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=') }

/** A page whose record is gone (removed elsewhere, or an unknown route). */
@Composable
private fun StudioRecordMissing() {
    InUCarWarmCanvas(Modifier.fillMaxSize()) {
        InUCarState(
            kind = InUCarStateKind.NotFound,
            title = stringResource(R.string.sw_record_not_found),
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/** Try-on for a studio car; the look is saved to the car through the studio book. */
@Composable
private fun StudioWorkspaceTryOn(
    scope: WiringScope,
    live: State<WiringScope>,
    state: StudioWorkspaceState,
    carId: String,
    onExit: () -> Unit,
    onBack: () -> Unit,
    onChangeCar: () -> Unit,
) {
    // Without an account handle the try-on shows nothing.
    val accountId = scope.handle?.accountId ?: return
    val car = state.book?.car(carId)
    val photoFile = state.studioAttachment(car?.photoFileName)
    // Each new photo file first clears the previous bytes, so a previous car's photo is not kept
    // for the new car.
    val photo by produceState<ByteArray?>(null, photoFile) {
        value = null
        photoFile?.let { loadPhotoBytes(it) }
    }
    // The entry is rebuilt when the account, car or photo changes; if building it throws, the page
    // shows the error state instead.
    val entry = remember(accountId, car, photo) {
        runCatching {
            TryOnStudioEntry(
                accountId = accountId,
                car = car?.let { TryOnStudioCar(it.id, it.title, photo) },
                changeCar = onChangeCar,
                saveResult = saveLookAction(accountId, live),
            )
        }.getOrNull()
    }
    if (entry == null) {
        InUCarState(InUCarStateKind.Error, modifier = Modifier.fillMaxSize())
        return
    }
    TryOnWiring.TryOn(scope, TryOnEntry.Studio(entry, onExit), onBack)
}

/** Picks the studio car for a try-on, with a search by name, plate or VIN. */
@Composable
private fun StudioTryOnCarChooser(
    cars: List<StudioCar>,
    query: MutableState<String>,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit,
) {
    // The search ignores outer spaces, and an empty query lists every car.
    val text = query.value.trim()
    // A car matches when its title, plate or VIN contains the text, ignoring case, so "a1" finds
    // plate "A123"; a missing plate or VIN is skipped.
    val found = remember(cars, text) {
        cars.filter { car ->
            text.isEmpty() || listOfNotNull(car.title, car.plate, car.vin).any { it.contains(text, ignoreCase = true) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.sw_quick_tryon)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.sw_search_cars)) },
                )
                // With no matches, the message tells a studio without cars apart from a search
                // that found nothing.
                if (found.isEmpty()) {
                    Text(
                        stringResource(if (cars.isEmpty()) R.string.sw_cars_empty else R.string.sw_cars_no_matches),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support,
                    )
                }
                // The list's height is capped at half of contentMaxWidth and scrolls beyond that.
                LazyColumn(Modifier.heightIn(max = InUCarLayout.contentMaxWidth / 2)) {
                    items(found, key = { it.id }) { car ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .clickable { onChoose(car.id) }
                                .padding(vertical = InUCarSpacing.xs),
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The photo file is resolved through the workspace state; outside a
                            // workspace it is null.
                            StudioCarPhoto(
                                file = LocalStudioWorkspace.current?.studioAttachment(car.photoFileName),
                                modifier = Modifier.size(InUCarLayout.minimumTarget),
                                contentScale = ContentScale.Crop,
                            )
                            Column(Modifier.weight(1f)) {
                                // A car with a blank title is shown under the generic car label.
                                Text(car.title.ifBlank { stringResource(R.string.sw_car) }, style = InUCarType.heading)
                                car.plate?.takeIf { it.isNotBlank() }?.let {
                                    Text(it, color = InUCarPalette.secondaryText, style = InUCarType.support)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.sw_cancel)) } },
    )
}

/**
 * One step back: closes an open document first, then pops the current page; a section's root
 * goes back to Home, and Home leaves the workspace.
 */
internal fun pop(
    state: StudioWorkspaceState,
    holder: SaveableStateHolder,
    onExit: () -> Unit,
    routes: MutableState<ArrayList<String>>,
    sectionStacks: MutableState<HashMap<String, ArrayList<String>>>,
) {
    // An open document consumes the Back press on its own.
    if (state.pdf != null) {
        state.closePdf()
        return
    }
    val current = routes.value
    // Cases are checked in order; at Home's root, with nothing above it, Back leaves through
    // onExit.
    when {
        // Above a section's root: the top page's saved state is discarded and the page removed.
        current.size > 1 -> {
            holder.removeState(current.last())
            routes.value = ArrayList(current.dropLast(1))
        }
        // At the root of a section other than Home: that section's saved stack is forgotten and
        // Home opens, so a later return starts at the section's root. A stack of just the Orders
        // root becomes just the Home root, and the map loses its Orders entry.
        current.first() != StudioSection.Home.route -> {
            sectionStacks.value = HashMap(sectionStacks.value).apply { remove(current.first()) }
            routes.value = arrayListOf(StudioSection.Home.route)
        }
        else -> onExit()
    }
}

/**
 * A tap on a section in the sidebar, drawer, shelf or by shortcut: the current stack is kept
 * for its section, the chosen section's saved stack comes back, and a second tap returns to
 * its root.
 */
internal fun selectSection(
    haptics: HapticFeedback,
    state: StudioWorkspaceState,
    drawer: DrawerState,
    chromeScope: CoroutineScope,
    routes: MutableState<ArrayList<String>>,
    holder: SaveableStateHolder,
    sectionStacks: MutableState<HashMap<String, ArrayList<String>>>,
    tryOnCarId: MutableState<String>,
    chooseTryOnCar: MutableState<Boolean>,
    section: StudioSection,
) {
    // Feedback, closing the drawer and closing the document happen on every tap, even a repeat tap
    // on the current section.
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    chromeScope.launch { drawer.close() }
    state.closePdf()
    // The try-on from the menu starts without a studio car.
    if (section == StudioSection.TryOn) {
        tryOnCarId.value = ""
        chooseTryOnCar.value = false
    }
    val current = routes.value
    val stacks = sectionStacks.value
    // The next stack comes from studioSectionRoutes given the section's saved stack, if any;
    // reselect marks this as a tap on the section rather than a link.
    val next = studioSectionRoutes(current, stacks[section.route], section, null, reselect = true)
    // Leaving a section stores its whole stack under its root route, and the saved page states
    // stay for when it returns.
    if (current.first() != section.route) {
        sectionStacks.value = HashMap(stacks).apply { put(current.first(), ArrayList(current)) }
    } else {
        // Tapping the current section again drops the saved state of pages past the new stack's
        // length: with [Clients root, client page, car page] and a next stack of just the root,
        // the client and car pages lose their state.
        current.drop(next.size).forEach(holder::removeState)
    }
    routes.value = ArrayList(next)
}

/** The studio header opens the management root (settings), committing a pending company edit. */
internal fun openManagementRoot(
    state: StudioWorkspaceState,
    routes: MutableState<ArrayList<String>>,
    holder: SaveableStateHolder,
) {
    // The pending company edit is committed before the pages showing it are dropped.
    state.flushCompany()
    state.closePdf()
    // Pages above the current root lose their saved state, and the current stack is not stored in
    // sectionStacks, so Settings opens alone at its root.
    routes.value.drop(1).forEach(holder::removeState)
    routes.value = arrayListOf(StudioSection.Settings.route)
}

/** Opens the try-on for [carId] above the current page, so Back returns to it. */
internal fun openTryOn(
    haptics: HapticFeedback,
    state: StudioWorkspaceState,
    tryOnCarId: MutableState<String>,
    routes: MutableState<ArrayList<String>>,
    chooseTryOnCar: MutableState<Boolean>,
    tryOnCarQuery: MutableState<String>,
    carId: String,
) {
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    state.closePdf()
    // The chooser closes and its search resets, so the next chooser opens with an empty query.
    tryOnCarId.value = carId
    chooseTryOnCar.value = false
    tryOnCarQuery.value = ""
    val current = routes.value
    // Try-on is pushed only if it is not already on top; otherwise the stack stays and the new car
    // id alone changes what the open try-on shows. From [Orders root, order page] the stack
    // becomes [Orders root, order page, try-on].
    routes.value = if (current.last() == StudioSection.TryOn.route) current else ArrayList(current + StudioSection.TryOn.route)
}
