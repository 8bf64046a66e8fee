/*
 * Hosts the Service tab. A saved page string chooses between the hub and the pages its tiles open,
 * and both back and a new resetKey return to the hub. Every page works on the first vehicle of the
 * observed garage, which is null while loading or when the garage is empty. Book pages read
 * service book sections through rememberServiceBook, whose retry key restarts collection when
 * retry buttons bump it. The hub and the book pages filter the book rows to that vehicle to build
 * summaries, reminders and the next service.
 */
package ru.rennono.inucar.feature.service

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import java.time.ZoneId
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.expenses.AccountExpensesHost
import ru.rennono.inucar.feature.handbook.DriverGuideScreen
import ru.rennono.inucar.feature.handbook.PaintCodeScreen
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind

/**
 * The Service tab: a hub of tiles (service log, detailing, repairs, reference, driver guide, paint
 * codes, expenses, work orders) for the first garage vehicle, and the pages they open. A new
 * [resetKey] returns to the hub; [onNested] reports whether a page above the hub is shown.
 */
@Composable
fun ServiceTab(modifier: Modifier, resetKey: Long, onNested: (Boolean) -> Unit) {
    // Without account records nothing is drawn.
    val records = LocalAccountRecords.current ?: return
    // Keying on resetKey drops the saved page when the key changes, so the tab starts again at
    // "hub".
    var page by rememberSaveable(resetKey) { mutableStateOf("hub") }
    // The parent is told whether a nested page is shown each time the page changes.
    LaunchedEffect(page) { onNested(page != "hub") }
    // Back is only intercepted away from the hub. On the hub it falls through to outer handlers.
    BackHandler(page != "hub") { page = "hub" }
    // The state starts as Loading and restarts if records change. Each value produced through
    // GarageContentCollector replaces it.
    val garage by produceState<GarageContent>(GarageContent.Loading, records) {
        flow { records.observeVehicles().collect(GarageContentCollector(this)) }.collect { value = it }
    }
    // Only the first vehicle is used. It is null while Loading, for any state other than Ready, or
    // for an empty garage.
    val vehicle = (garage as? GarageContent.Ready)?.vehicles?.firstOrNull()
    val close = { page = "hub" }
    // Any page string not listed here falls to the else branch, which shows the hub.
    when (page) {
        "log" -> ServiceBookPage(records, ReminderFamily.Service, vehicle, close)
        "detailing" -> ServiceBookPage(records, ReminderFamily.Detailing, vehicle, close)
        "repairs" -> ServiceRepairsPage(records, vehicle, close)
        "reference" -> {
            // The reference retry counter lives only in this branch and is passed to
            // rememberServiceReference. The browser's retry callback increments it.
            var retry by rememberSaveable { mutableIntStateOf(0) }
            ServiceReferenceBrowser(modifier, rememberServiceReference(retry), garage, { retry++ }, close)
        }
        // The driver guide (with its articles) and the paint codes of the handbook.
        "guide" -> DriverGuideScreen(
            modifier,
            showRussianMaterials = LocalFrameScope.current?.let { AccountWiring.contentPolicy(it) } ?: true,
            onBack = close,
        )
        "paint" -> if (vehicle != null) PaintCodeScreen(vehicle.id, vehicle.info.brand.orEmpty(), modifier, close) else PaintCodeScreen(modifier, close)
        // The expenses host shows the hub with its tile, and the expense screens in its place once opened.
        else -> AccountExpensesHost(records, modifier) { tile -> ServiceHub(records, vehicle, tile) { page = it } }
    }
}

/** The log or the detailing passport of [vehicle], opened from a reminder. */
@Composable
fun ServiceReminderDestination(
    records: LocalRecords,
    family: ReminderFamily,
    vehicle: Vehicle?,
    matchedVehicle: Boolean,
) {
    // Reminders of a vehicle other than the first one show that vehicle's own book all the same.
    ServiceBookPage(records, family, vehicle.takeIf { matchedVehicle || it != null }, onBack = null)
}

/**
 * Builds the hub. It summarises the vehicle's detailing and repair rows, turns the summaries into
 * tile captions and due marks, then lists the tiles, the expenses slot and an optional work-orders
 * tile under either a vehicle note or an empty-garage invite.
 */
@Composable
private fun ServiceHub(
    records: LocalRecords,
    vehicle: Vehicle?,
    expenses: @Composable () -> Unit,
    open: (String) -> Unit,
) {
    val host = LocalServiceHost.current
    val books = remember(records) { ServiceBooks(records) }
    val info = vehicle?.info
    // The retry key is fixed at 0, so the hub never retries. While a section is loading or has
    // failed, its summary is null and the tile shows its default caption.
    val detailing = rememberServiceBook(books, "detailing", vehicle?.id, 0)
    val repairs = rememberServiceBook(books, "repairs", vehicle?.id, 0)
    val zone = ZoneId.systemDefault()
    val today = rememberServiceClock().atZone(zone).toLocalDate()
    // Each row's kind text is matched to a DetailKind by enum name, and an unknown name gives a
    // null kind. The summary is built from the status of each row's detailing term as of today.
    val detailingSummary = (detailing as? ServiceBookState.Ready)?.book?.let { book ->
        detailingHubSummary(
            book.items(detailingList, vehicle?.id).map { row ->
                detailingTerm(DetailKind.entries.firstOrNull { it.name == row.item.text("kind") }, row.item.instant("performedAt"), row.item.int("lifetimeMonths"), today, zone).status
            },
        )
    }
    // Repairs are mapped from kind to status. When two rows share a kind, associate keeps the
    // later one. For example, brakePads rows with statuses "a" then "b" yield "b".
    val repairSummary = (repairs as? ServiceBookState.Ready)?.book?.let { book ->
        repairHubSummary(
            book.items(repairList, vehicle?.id).associate { it.item.text("kind").orEmpty() to it.item.text("status").orEmpty() },
            info?.mileageKm,
        )
    }
    val tiles = listOf(
        ServiceHubTile(R.string.service_plan_title, stringResource(R.string.service_hub_plan_caption), icon = R.drawable.ic_tab_service) { open("log") },
        ServiceHubTile(
            R.string.service_hub_detailing,
            when (detailingSummary?.state) {
                DetailingHubState.Covering -> stringResource(R.string.service_hub_detail_covering, detailingSummary.count)
                DetailingHubState.Soon -> stringResource(R.string.service_hub_detail_soon, detailingSummary.count)
                DetailingHubState.Expired -> stringResource(R.string.service_hub_detail_expired, detailingSummary.count)
                DetailingHubState.Records -> stringResource(R.string.service_hub_detail_records, detailingSummary.count)
                else -> stringResource(R.string.service_hub_detailing_caption)
            },
            due = when (detailingSummary?.state) {
                DetailingHubState.Expired -> Due.Overdue
                DetailingHubState.Soon -> Due.Soon
                else -> Due.None
            },
            icon = R.drawable.spravochniki_article_shield,
        ) { open("detailing") },
        ServiceHubTile(
            R.string.service_hub_repairs,
            when {
                // The caption is chosen in order. No summary or no marked repairs gives the
                // default caption. Any overdue repair wins next, so 3 marked with 1 overdue shows
                // the overdue caption with 1. Otherwise the marked count is shown.
                repairSummary == null || repairSummary.marked == 0 -> stringResource(R.string.service_hub_repairs_caption)
                repairSummary.overdue > 0 -> stringResource(R.string.service_hub_repair_overdue, repairSummary.overdue)
                else -> stringResource(R.string.service_hub_repair_marked, repairSummary.marked)
            },
            due = if ((repairSummary?.overdue ?: 0) > 0) Due.Overdue else Due.None,
            icon = R.drawable.spravochniki_article_calendar,
        ) { open("repairs") },
        ServiceHubTile(R.string.service_hub_manual_reference, stringResource(R.string.service_hub_supply_title), icon = R.drawable.spravochniki_article_book) { open("reference") },
        ServiceHubTile(R.string.handbook_chapter_toolbar, stringResource(R.string.handbook_articles_index_detail), icon = R.drawable.spravochniki_article_book) { open("guide") },
        ServiceHubTile(R.string.handbook_paint_code, stringResource(R.string.handbook_paint_body), icon = R.drawable.spravochniki_article_drop) { open("paint") },
    )
    ServicePage(stringResource(R.string.service_title)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            // With no vehicle, the invite replaces the vehicle notes, but the tiles are still
            // listed below it.
            when {
                vehicle == null -> InUCarState(
                    InUCarStateKind.Empty,
                    stringResource(R.string.service_hub_invite),
                    message = stringResource(R.string.service_hub_invite_body),
                )
                else -> {
                    // A blank make and model falls back to the unknown-car text.
                    ServiceNote(info?.makeAndModel.orEmpty().ifBlank { stringResource(R.string.service_garage_unknown_car) })
                    // vinStatus is null when the host supplies no lookup, and then no VIN note is
                    // shown.
                    val vinStatus = host.vinStatus?.invoke(vehicle.id, info?.vin)
                    // At most one VIN note is shown. The collecting note needs both an AwaitingVin
                    // car state and a lookup that is still loading.
                    when {
                        hubCarState(info?.brand, info?.modelName, info?.vin) == HubCarState.AwaitingVin &&
                            vinStatus == ServiceVinStatus.Loading -> ServiceNote(stringResource(R.string.service_hub_collecting_body))
                        vinStatus == ServiceVinStatus.Invalid -> ServiceNote(stringResource(R.string.service_hub_vin_invalid))
                        vinStatus == ServiceVinStatus.NoAnswer || vinStatus == ServiceVinStatus.NotFound ->
                            ServiceNote(stringResource(R.string.service_vin_unavailable))
                    }
                    availableServiceHint(info?.brand, info?.modelName, host.vehicleHint)?.let { hint ->
                        ServiceNote(stringResource(R.string.service_supply_hint_body, "${hint.make} ${hint.model}"))
                    }
                }
            }
            // A disabled tile gets no onClick and so is not tappable. Only Overdue turns the
            // subtitle red, and Soon keeps the secondary colour.
            tiles.forEach { tile ->
                ServiceHubTileCard(
                    title = stringResource(tile.title),
                    subtitle = tile.caption,
                    color = if (tile.due == Due.Overdue) InUCarPalette.danger else InUCarPalette.secondaryText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = tile.open.takeIf { tile.enabled },
                ) { Icon(painterResource(tile.icon), contentDescription = null, Modifier.size(InUCarSpacing.xxl)) }
            }
            // The expenses tile supplied by the expenses host is placed after the fixed tiles.
            expenses()
            // The work-orders tile appears only when the host provides an opener. Without a
            // vehicle, the opener receives an empty id.
            host.openWorkOrders?.let { openWorkOrders ->
                ServiceHubTileCard(
                    title = stringResource(R.string.service_hub_orders),
                    subtitle = stringResource(R.string.service_hub_orders_caption),
                    color = InUCarPalette.secondaryText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { openWorkOrders(vehicle?.id.orEmpty()) },
                ) { Icon(painterResource(R.drawable.spravochniki_external), contentDescription = null, Modifier.size(InUCarSpacing.xxl)) }
            }
        }
    }
}

/** Collects a service book section, binding rows without a vehicle to [vehicleId] first. */
@Composable
internal fun rememberServiceBook(books: ServiceBooks, section: String, vehicleId: String?, retry: Int): ServiceBookState =
    produceState<ServiceBookState>(ServiceBookState.Loading, books, section, vehicleId, retry) {
        // A change to any key, including retry, restarts collection. An upstream error turns the
        // state into Failed.
        books.observe(section)
            .catch { value = ServiceBookState.Failed }
            .collect(ServiceBookCollector(true, vehicleId, section, books, this))
    }.value

/** The service log or the detailing passport of [vehicle], with its reminder settings. */
@Composable
private fun ServiceBookPage(records: LocalRecords, family: ReminderFamily, vehicle: Vehicle?, onBack: (() -> Unit)?) {
    val books = remember(records) { ServiceBooks(records) }
    var retry by rememberSaveable { mutableIntStateOf(0) }
    // The Service family reads the "service" section, and every other family reads "detailing".
    val section = if (family == ReminderFamily.Service) "service" else "detailing"
    val state = rememberServiceBook(books, section, vehicle?.id, retry)
    val reference = rememberServiceReference()
    // Until the reference is Ready, a null index is passed to scheduleForVehicle.
    val schedule = scheduleForVehicle((reference as? ReferenceState.Ready)?.index, vehicle)
    val zone = ZoneId.systemDefault()
    val now = rememberServiceClock()
    val today = now.atZone(zone).toLocalDate()
    val queue = rememberServiceReminderQueue(records, zone, vehicle?.id)
    val title = stringResource(if (family == ReminderFamily.Service) R.string.service_plan_title else R.string.service_detail_title)
    val book = (state as? ServiceBookState.Ready)?.book
    // The reminder settings are drawn by the screens that receive this slot, and they show nothing
    // while the book is null.
    val reminders: @Composable () -> Unit = {
        if (book != null) {
            val expected = calculateReminders(family, book, vehicle?.id, vehicle?.info?.mileageKm, schedule, now, zone).map { it.touch }
            ServiceReminderSettings(
                family = family,
                queued = if (family == ReminderFamily.Service) queue.service else queue.detailing,
                hasRecords = book.rows.isNotEmpty(),
                expected = expected,
                now = now,
                zone = zone,
                documentsAllowed = LocalServiceHost.current.documentReminders,
            )
        }
    }
    when {
        // The branch order matters. Loading wins first. Detailing then opens the passport even
        // with a null book, offering retry only when the state is Failed. A service log without a
        // book shows the error with retry.
        state is ServiceBookState.Loading -> ServicePage(title, onBack = onBack) {
            InUCarState(InUCarStateKind.Loading, title)
        }
        family == ReminderFamily.Detailing -> DetailingPassportScreen(
            books = books,
            book = book,
            vehicleId = vehicle?.id,
            mileageKm = vehicle?.info?.mileageKm,
            today = today,
            zone = zone,
            onBack = onBack,
            retry = { retry += 1 }.takeIf { state is ServiceBookState.Failed },
            reminders = reminders,
        )
        book == null -> ServicePage(title, onBack = onBack) {
            InUCarState(
                InUCarStateKind.Error,
                stringResource(R.string.service_log_failure),
                message = stringResource(R.string.service_log_failure_message),
                action = InUCarStateAction(stringResource(R.string.service_retry)) { retry++ },
            )
        }
        else -> {
            // The book's plan for this vehicle is combined with the reference schedule before the
            // next service is computed.
            val plan = resolvedPlan(book.plan(vehicle?.id), schedule)
            // The next service is derived from this vehicle's visits and mileage marks, its
            // current mileage, the resolved plan and today's date.
            val next = nextService(
                book.items(visitList, vehicle?.id).map { ServiceVisit.from(it.item) },
                book.items(mileageList, vehicle?.id).map { MileageMark.from(it.item) },
                vehicle?.info?.mileageKm,
                plan,
                today,
                zone,
            )
            ServiceLogScreen(books, book, vehicle?.id, next, schedule, today, zone, onBack, reminders)
        }
    }
}

/**
 * Shows the repairs page with its own retry counter. Loading and failure are left to
 * TechnicalRepairsScreen, and draft changes are ignored here.
 */
@Composable
private fun ServiceRepairsPage(records: LocalRecords, vehicle: Vehicle?, onBack: () -> Unit) {
    val books = remember(records) { ServiceBooks(records) }
    var retry by rememberSaveable { mutableIntStateOf(0) }
    val state = rememberServiceBook(books, "repairs", vehicle?.id, retry)
    TechnicalRepairsScreen(
        books = books,
        state = state,
        vehicleId = vehicle?.id,
        mileageKm = vehicle?.info?.mileageKm,
        onRetry = { retry++ },
        onBack = onBack,
        onDraftChanged = {},
    )
}
