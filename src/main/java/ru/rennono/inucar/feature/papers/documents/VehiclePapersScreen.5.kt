/*
 * Draws the papers area for one route, fed by two restartable subscriptions: the repository's
 * papers load and the accident archive load. The route comes in through `routeState` and can be
 * swapped to the shelf for reminder opens. All moves between pages go through `navigatePapers`
 * with the same `visit` and `routeState`. One `goBack` lambda serves both the system back gesture
 * and the header action. The header is always drawn, and the body below it depends first on the
 * papers load and then on the shown route.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.wiring.WiringScope

/**
 * Content of the papers shelf once the lock gate has been passed: resolves the shown route,
 * wires back handling and the header, then draws the load state or the page for that route.
 */
@Composable
internal fun PapersShelfContent(
    repository: PapersRepository,
    openedFromReminder: Boolean,
    reminderPaperId: String?,
    route: PaperRoute,
    entryRoute: PaperRoute,
    onBack: () -> Unit,
    visit: PapersVisit,
    routeState: MutableState<PaperRoute>,
    archive: LocalAccidentArchive,
    archiveId: UUID?,
    shelfTitleRes: Int,
    shelfActionRes: Int,
    primaryShelfOption: Boolean,
    secondaryShelfOption: Boolean,
    scanContent: (PaperDraft, String, PaperPickerKind) -> Unit,
    reviewContent: (PaperDraft, String, PaperPickerKind) -> Unit,
    picker: PaperPicker,
    reminderVehicleId: String?,
    scope: WiringScope?,
    requiresUnlock: Boolean,
    onLockChange: (Boolean) -> Unit,
) {
    // Bumping the counter restarts the papers subscription.
    var shelfReload by remember { mutableIntStateOf(0) }
    // Changing the key drops the remembered flow, so `observe()` is called again and collection
    // restarts from `Loading`. The flow is also rebuilt if a different repository instance is
    // passed.
    val loadState = key(shelfReload) {
        remember(repository) { repository.observe() }
            .collectAsStateWithLifecycle(PapersLoad.Loading)
    }
    val load by loadState
    // `book` is null unless the papers load is `Read`, even while a route is already set.
    val book = (load as? PapersLoad.Read)?.book

    // A reminder without a specific paper id, still sitting on its entry route, shows the shelf
    // when `policyReminderShowsShelf` says so. Only the displayed route changes, not `routeState`.
    val shownRoute = if (openedFromReminder && reminderPaperId == null && route == entryRoute &&
        policyReminderShowsShelf(load)
    ) {
        PaperRoute.Shelf
    } else {
        route
    }

    val goBack: () -> Unit = {
        when (shownRoute) {
            // At the entry route or the shelf, back leaves the whole area through `onBack`.
            entryRoute, PaperRoute.Shelf -> onBack()
            is PaperRoute.Edit -> {
                val draft = shownRoute.draft
                // Back in the editor unwinds one layer per press. A pending scan request is
                // cleared and its review cancelled first, then a captured scan's review is
                // cancelled. Only when no slot is loading and no save is running does it return to
                // the previous route; otherwise the press does nothing.
                if (draft.scanRequest != null) {
                    draft.scanRequest = null
                    draft.cancelScanReview()
                } else if (draft.scanCapture != null) {
                    draft.cancelScanReview()
                } else if (draft.loadingSlot == null && !draft.saving) {
                    navigatePapers(visit, routeState, shownRoute.previous)
                }
            }
            else -> navigatePapers(visit, routeState, PaperRoute.Shelf)
        }
    }
    // The system back gesture is not intercepted on the shelf and passes to outer handlers there.
    // The header action still calls `goBack`, which then reaches `onBack`.
    BackHandler(enabled = shownRoute != PaperRoute.Shelf, onBack = goBack)

    // Bumping the counter restarts the accident archive subscription.
    var archiveReload by remember { mutableIntStateOf(0) }
    val archiveState = key(archiveReload) {
        remember(archive, archiveId) { archive.observe(archiveId) }
            .collectAsStateWithLifecycle(AccidentArchiveLoad.Loading)
    }
    val archiveLoad by archiveState

    val order = shownRoute as? PaperRoute.Order
    // The order row is looked up only for `Order` routes. It is null when the book is not loaded
    // yet or no order has that key.
    val row = if (order != null) book?.orders?.let { it.orderByKey(order.recordKey) } else null

    val titleRes = when (shownRoute) {
        PaperRoute.Shelf, is PaperRoute.Order -> shelfTitleRes
        is PaperRoute.Notice -> R.string.papers_accident_notice
        PaperRoute.Storage -> R.string.papers_storage
        is PaperRoute.Edit -> shownRoute.draft.type?.title ?: when {
            shownRoute.draft.order?.warranty == true -> R.string.papers_warranty_paper
            shownRoute.draft.order == null -> R.string.papers_orders_add
            else -> R.string.papers_orders_edit
        }
        is PaperRoute.Large -> shownRoute.type.title
    }
    val actionRes = when {
        shownRoute == PaperRoute.Shelf -> shelfActionRes
        shownRoute == PaperRoute.Storage -> R.string.papers_done
        shownRoute is PaperRoute.Edit -> R.string.papers_cancel
        // For an order, a signed row offers Done and an unsigned one offers Close.
        shownRoute is PaperRoute.Order -> if (row?.signed == true) R.string.papers_done else R.string.papers_close
        else -> R.string.papers_close
    }

    // A found order row replaces the route title with the order's own title.
    if (row != null) {
        PapersHeader(orderTitle(row), actionRes, goBack)
    } else {
        PapersHeader(titleRes, actionRes, goBack)
    }

    when (load) {
        PapersLoad.Loading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
        // Retry bumps `shelfReload`, which resubscribes to the repository.
        PapersLoad.Unreadable -> PaperCard {
            InUCarState(
                kind = InUCarStateKind.Error,
                title = stringResource(R.string.papers_unreadable),
                message = stringResource(R.string.papers_unreadable_help),
                action = InUCarStateAction(stringResource(R.string.papers_retry)) { shelfReload++ },
            )
        }
        is PapersLoad.Read -> key(shownRoute) {
            // `book` is non-null here because the load is `Read`. The enclosing key gives each
            // route change fresh remembered page state.
            checkNotNull(book)
            when (shownRoute) {
                PaperRoute.Shelf -> PapersShelf(
                    book,
                    primaryShelfOption,
                    secondaryShelfOption,
                    archiveLoad,
                    { archiveReload++ },
                    { target: PaperRoute -> navigatePapers(visit, routeState, target) },
                    visit.expanded,
                    { expanded: Boolean -> visit.expanded = expanded },
                )
                PaperRoute.Storage -> PapersStorage(requiresUnlock, onLockChange)
                is PaperRoute.Edit -> PaperEditor(
                    shownRoute.draft,
                    repository,
                    scanContent,
                    reviewContent,
                    picker.scope,
                ) {
                    // The editor's finish callback returns to the route that opened it.
                    navigatePapers(visit, routeState, shownRoute.previous)
                }
                is PaperRoute.Large -> {
                    // `REGISTRATION` shows the registration; every other type shows the policy.
                    val paper = if (shownRoute.type == RoadType.REGISTRATION) book.registration else book.policy
                    // The paper is shown only if it exists and its route id matches the requested
                    // id ignoring case, with a null request accepting any id. For reminder opens,
                    // a vehicle must also be present when a vehicle id was given, and
                    // `policyReminderMatches` must accept it; otherwise an error is shown.
                    if (paper != null &&
                        (shownRoute.documentId == null ||
                            shownRoute.documentId.equals(paper.routeDocumentId, ignoreCase = true)) &&
                        (reminderPaperId == null ||
                            (reminderVehicleId == null || book.vehicle != null) &&
                            policyReminderMatches(paper, reminderPaperId, reminderVehicleId, book.latestVehicleId))
                    ) {
                        RoadDocumentView(shownRoute.type, paper, repository)
                    } else {
                        InUCarState(InUCarStateKind.Error, stringResource(R.string.papers_file_unavailable))
                    }
                }
                is PaperRoute.Order -> if (row == null) {
                    // A missing row sends the user to the shelf from an effect keyed on the route,
                    // so navigation runs after composition and once per route.
                    LaunchedEffect(shownRoute) {
                        navigatePapers(visit, routeState, PaperRoute.Shelf)
                    }
                } else {
                    val onRemove = { shelfRowMatches(shownRoute, visit, scope, row, loadState, routeState) }
                    if (row.signed) {
                        // The signed order's own view: its PDF, share, and delete back to the shelf.
                        SignedOrderView(row, repository, goBack)
                    } else {
                        // Editing an unsigned order opens a new draft with no type and this order.
                        // The draft gets this `Order` route as `previous`, so leaving the editor
                        // returns here with the header set to the edit title.
                        WorkOrderView(row, repository, onRemove) {
                            navigatePapers(
                                visit,
                                routeState,
                                PaperRoute.Edit(PaperDraft(type = null, order = row), shownRoute),
                            )
                        }
                    }
                }
                is PaperRoute.Notice -> {
                    // The notice is searched by id only once the archive is `Read`; before that it
                    // stays null.
                    val notice = (archiveLoad as? AccidentArchiveLoad.Read)?.notices
                        ?.firstOrNull { it.id == shownRoute.id }
                    // The effect reruns whenever the archive load or route changes. While the
                    // archive is still loading or unreadable, it does not navigate.
                    LaunchedEffect(archiveLoad, shownRoute) {
                        // A loaded archive without the requested notice sends the user back to the shelf.
                        if (notice == null && archiveLoad is AccidentArchiveLoad.Read) {
                            navigatePapers(visit, routeState, PaperRoute.Shelf)
                        }
                    }
                    when {
                        notice != null -> AccidentNoticeView(notice, archive) {
                            // The notice view's callback is handled by `shelfNoticeMatches`, which
                            // is given the archive state and route state.
                            shelfNoticeMatches(visit, shownRoute, scope, routeState, archiveState, notice)
                        }
                        archiveLoad is AccidentArchiveLoad.Unreadable -> InUCarState(
                            kind = InUCarStateKind.Error,
                            title = stringResource(R.string.papers_unreadable),
                            action = InUCarStateAction(stringResource(R.string.papers_retry)) { archiveReload++ },
                        )
                        // A `Read` archive without the notice matches no branch here and draws
                        // nothing, while the effect above moves to the shelf.
                        archiveLoad is AccidentArchiveLoad.Loading ->
                            InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
                    }
                }
            }
        }
    }
}
