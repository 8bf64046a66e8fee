/*
 * Renders one studio client order opened from a shell route, loads it through ClientOrderApi, and
 * lets the client sign it or open the stored signed copy. State is kept per opening and reset by
 * event id or scope generation. The load result, the signing under review, a locally recorded
 * confirmation and a refresh counter feed each other: bumping refresh reloads the order, and each
 * reload drops a review whose document changed. A guest who taps sign is asked to sign in, the
 * wait is recorded in the link inbox, and the load effect resumes it once the account opens. Every
 * network callback of the signature flow re-checks through requireActive that the opening, the
 * scope and the signing's request id and status are unchanged; otherwise it throws
 * CancellationException.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.ClientOrder
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.local.ClientContractBook
import ru.rennono.inucar.data.local.ClientContractStore
import ru.rennono.inucar.feature.account.ClientContractDetail
import ru.rennono.inucar.feature.account.ClientContractPdf
import ru.rennono.inucar.feature.account.ClientSignStage
import ru.rennono.inucar.feature.account.ClientSignatureFlow
import ru.rennono.inucar.feature.account.ClientSignatureScreen
import ru.rennono.inucar.feature.account.clientContractRemoved
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.WiringScope

// Shows a studio client order opened from a pending shell route. The client can
// review it, sign in or sign it, and open the stored signed copy; signing runs
// through `ClientSignatureFlow`.
@Composable
internal fun StudioOrderDestination(scope: WiringScope, event: PendingRoute, onClose: () -> Unit) {
    // A route that is not an order, or an order without a link, renders nothing.
    val order = event.route as? ShellRoute.Order ?: return
    val link = order.link ?: return
    val inbox = scope.model.studioMember.links

    val screen = scope.screen
    val guestScreen = screen as? Screen.Guest
    val handle = scope.handle
    val records = scope.records
    // The account counts as open only when a session handle exists and the loaded records belong
    // to that same account id; a null handle gives false.
    val accountOpen = handle != null && records?.accountId == handle.accountId

    val routedToken = guestScreen?.signIn

    // The event id scopes everything to one opening, while the generation also resets the review,
    // the copy sheet and the confirmation and reruns the load effect.
    val scopeKey = event.id
    val loadKey = scope.generation

    val data = remember(scopeKey) {
        StudioLink.Order(link.orderToken, link.signToken)
    }

    // A store exists only for records that carry an account id; without it no signature flow and
    // no kept copy can be shown.
    val store = remember(records) {
        records?.takeIf { it.accountId != null }?.let { ClientContractStore(it) }
    }
    val cacheDir = LocalContext.current.cacheDir

    val api = remember { ClientOrderApi() }
    val apiInUCar = remember { InUCarApi() }
    val scopeAsync = rememberCoroutineScope()
    // Keyed only on the opening, so the last result survives a generation change and is handed to
    // the next load.
    var load by remember(scopeKey) {
        mutableStateOf<ClientOrderLoad>(ClientOrderLoad.Loading)
    }
    var loading by remember(scopeKey) { mutableStateOf(true) }
    var refresh by remember(scopeKey) { mutableIntStateOf(0) }
    // Non-null while the sign-in prompt dialog is shown for this signing.
    var signInSigning by remember(scopeKey) { mutableStateOf<ClientOrderSigning?>(null) }
    var signing by remember(scopeKey, loadKey) {
        mutableStateOf<ClientOrderSigning?>(null)
    }
    var showingCopy by remember(scopeKey, loadKey) { mutableStateOf(false) }
    var confirmation by remember(scopeKey, loadKey) {
        mutableStateOf<ClientOrderConfirmation?>(null)
    }

    // Rekeyed on whether a routed sign-in token exists, so it runs again when the guest starts or
    // leaves sign-in; it acts only for a guest with no sign-in underway on the current opening.
    LaunchedEffect(scopeKey, routedToken != null) {
        if (
            guestScreen != null &&
            guestScreen.signIn == null &&
            openingIsCurrent(scope, event)
        ) inbox.takeSignIn(event.id)
    }

    // Reruns for a new opening, a new generation or a refresh bump; the finally block clears
    // loading even on early return or cancellation.
    LaunchedEffect(scopeKey, loadKey, refresh) {
        if (!openingIsCurrent(scope, event)) return@LaunchedEffect
        loading = true
        try {
        // A recorded sign-in wait is only picked up once the account is open and the opening is
        // still active.
        val signInArrival = if (accountOpen && active(scope, event)) {
            inbox.pendingSignIn(event.id)
        } else {
            null
        }
        val loaded = api.load(
            data,
            if (signInArrival == null) load else ClientOrderLoad.Loading,
        )
        // The load suspends, so the opening or scope may have changed meanwhile; the result is
        // then dropped.
        if (
            !openingIsCurrent(scope, event) ||
            (accountOpen && !active(scope, event))
        ) return@LaunchedEffect
        // A confirmation recorded when the signature screen closed is reapplied to each fresh
        // result.
        load = confirmation?.applyTo(loaded) ?: loaded
        // A review started on an older document ends here, for example when a pending request now
        // comes back signed.
        signing?.let { current ->
            if (!documentIsCurrent(scope, event, load, current)) signing = null
        }
        if (signInArrival != null) {
            // A signing returned for the arrived sign-in opens the review at once.
            inbox.completeSignIn(event.id, loaded)?.let { signing = it }
        }
        } finally {
            loading = false
        }
    }

    val opened = load as? ClientOrderLoad.Ready
    val reply = opened?.reply
    val remoteSigning = reply?.signing

    // The local receipt is used only when the server reports the same request as signed and the
    // confirmation matches it.
    val confirmedReceipt = confirmation?.receipt?.takeIf {
        remoteSigning != null &&
            remoteSigning.status == ClientOrderSigning.Status.signed &&
            confirmation?.matches(remoteSigning) == true
    }

    val reviewingSigning = signing?.takeIf {
        documentIsCurrent(scope, event, load, it)
    }
    // Without a review, an order already signed remotely but with no local receipt still gets a
    // flow, which fetches the receipt and saved copy.
    val arrivalSigning = reviewingSigning ?: remoteSigning?.takeIf {
        it.status == ClientOrderSigning.Status.signed && confirmedReceipt == null
    }
    // Any failed condition yields no flow, which makes the DisposableEffect below cancel the
    // previous one.
    val flow = if (
        accountOpen &&
        store != null &&
        reply != null &&
        arrivalSigning != null &&
        documentIsCurrent(scope, event, load, arrivalSigning) &&
        data.signToken != null
    ) {
        // A change of opening, generation, signing or refresh builds a new flow.
        remember(
            scopeKey,
            loadKey,
            arrivalSigning,
            refresh,
        ) {
            val pending = arrivalSigning
            val requestId = pending.requestId
            // Each callback checks requireActive before getting a session, inside it and after the
            // reply, so a stale order cancels the work at any step; load is read through its state
            // delegate, so the checks see the latest result.
            ClientSignatureFlow(
                scope = scopeAsync,
                pdf = ClientContractPdf(cacheDir),
                store = store,
                snapshot =
                    reply.snapshot.storageSnapshot(),
                signing = ClientOrder.Signing(
                    requestID = requestId,
                    status = pending.status.name,
                    expiresAt =
                        pending.expiresAt.toString(),
                    signedAt =
                        pending.signedAt?.toString(),
                ),
                getDocument = {
                    pending.requireActive(scope, event, load)
                    AccountWiring.withSession(handle) { session ->
                        pending.requireActive(scope, event, load)
                        apiInUCar.clientDocument(session, link, requestId)
                    }.let { loaded ->
                        pending.requireActive(scope, event, load)
                        loaded
                    }
                },
                getReceipt = {
                    pending.requireActive(scope, event, load)
                    AccountWiring.withSession(handle) { session ->
                        pending.requireActive(scope, event, load)
                        apiInUCar.clientSignature(session, link, requestId)
                    }.let { loaded ->
                        pending.requireActive(scope, event, load)
                        loaded
                    }
                },
                submit = { submission ->
                    pending.requireActive(scope, event, load)
                    AccountWiring.withSession(handle) { session ->
                        pending.requireActive(scope, event, load)
                        apiInUCar.submitClientSignature(
                            session,
                            link,
                            requestId,
                            submission,
                        )
                    }.let { receipt ->
                        pending.requireActive(scope, event, load)
                        receipt
                    }
                },
                checkCurrent = {
                    pending.requireActive(scope, event, load)
                },
                isRemoved = {
                    clientContractRemoved(checkNotNull(records), requestId)
                },
            )
        }
    } else {
        null
    }
    // The flow starts loading when it appears and is cancelled when replaced or when the
    // destination leaves composition.
    DisposableEffect(flow) {
        flow?.load()
        onDispose { flow?.cancel() }
    }
    val flowState =
        flow?.state?.collectAsStateWithLifecycle()?.value

    val pendingSigning = reviewingSigning

    // The signature screen replaces the order screen only during an explicit review, not for the
    // arrival-only flow.
    if (flow != null && pendingSigning != null) {
        ClientSignatureScreen(
            flow = flow,
            onClose = {
                if (documentIsCurrent(scope, event, load, pendingSigning)) {
                    // On close of a current document, a finished signature is kept as a
                    // confirmation; the review then ends and refresh reloads the order.
                    val done = flow.state.value
                        as? ClientSignStage.Done
                    if (done != null) {
                        val applied = ClientOrderConfirmation(
                            requestId = pendingSigning.requestId,
                            receipt = done.receipt,
                        )
                        confirmation = applied
                        load = applied.applyTo(load)
                    }
                    signing = null
                    refresh += 1
                }
            },
        )
        return
    }

    // A confirmed receipt wins; otherwise a finished flow supplies it.
    val receipt = confirmedReceipt ?: (flowState as? ClientSignStage.Done)?.receipt

    val book = if (receipt != null && store != null) {
        // Observed once per store and refresh, and only after a receipt exists.
        remember(store, refresh) { store.observe(null) }
            .collectAsStateWithLifecycle(null).value
    } else {
        null
    }
    val keptPdf = book as? ClientContractBook.Ready
    // The stored contract is matched to the remote request id ignoring case.
    val keptContract = keptPdf?.contracts?.firstOrNull {
        it.id.equals(remoteSigning?.requestId, ignoreCase = true)
    }
    val ownDocument = if (receipt != null && keptContract != null) {
        val reviewedSigning = checkNotNull(remoteSigning)
        // Instant.parse needs receipt.signedAt as an ISO-8601 instant and throws otherwise.
        ClientOrderOwnDocument(
            signedAt = Instant.parse(receipt.signedAt),
            open = {
                if (documentIsCurrent(scope, event, load, reviewedSigning)) {
                    showingCopy = true
                }
            },
        )
    } else {
        null
    }
    val storageUnavailable = book ==
        ClientContractBook.Unavailable

    // The kept copy also counts as loading while a receipt exists but the book has not emitted
    // yet.
    val ownDocumentLoading = flowState == ClientSignStage.Loading ||
        flowState == ClientSignStage.Saving() ||
        (receipt != null && book == null)
    // A flow failure message comes first, then a disk error while saving, then unavailable
    // storage; otherwise there is no message.
    val ownDocumentMessage = when (val apply = flowState) {
        is ClientSignStage.Failed -> apply.message
        is ClientSignStage.Saving -> R.string.profil_sign_disk
            .takeIf { apply.error }
        else -> R.string.profil_contract_unavailable
            .takeIf { storageUnavailable }
    }

    ClientOrderScreen(
        load,
        loading,
        accountOpen,
        ownDocument,
        ownDocumentLoading,
        ownDocumentMessage,
        {
            // Closing a stale opening does nothing; a current one first passes its sign-in entry
            // to takeSignIn, then closes.
            closeOrder(
                inbox = inbox,
                route = event,
                onClose = onClose,
                scope = scope,
            )
        },
        onSigned@{ target ->
            val scopeIsCurrent = documentIsCurrent(
                scope = scope,
                route = event,
                load = load,
                expected = target,
            )
            // Taps are ignored during a reload or when the tapped signing no longer matches the
            // loaded document.
            if (!scopeIsCurrent || loading) return@onSigned
            when {
                // A guest gets the sign-in prompt; an open account reviews only a pending request;
                // any other case does nothing.
                !accountOpen && guestScreen != null ->
                    signInSigning = target

                accountOpen &&
                    target.status == ClientOrderSigning.Status.pending ->
                    signing = target
            }
        },
        { refresh += 1 },
    )

    // showingCopy may stay set while these conditions fail; the effect below clears it once the
    // contract disappears.
    if (
        showingCopy &&
        remoteSigning != null &&
        documentIsCurrent(
            scope = scope,
            route = event,
            load = load,
            expected = remoteSigning,
        ) &&
        keptContract != null &&
        handle != null &&
        store != null
    ) {
        ClientContractDetail(
            accountId = handle.accountId,
            store = store,
            contract = keptContract,
            isCurrent = {
                documentIsCurrent(
                    scope = scope,
                    route = event,
                    load = load,
                    expected = remoteSigning,
                )
            },
            close = { showingCopy = false },
        )
    }
    // Keeps a later appearance of the contract from reopening the copy on its own.
    LaunchedEffect(keptContract) {
        if (keptContract == null) {
            showingCopy = false
        }
    }

    signInSigning?.let { pending ->
        val waitForSignIn = {
            signInSigning = null
            if (
                documentIsCurrent(
                    scope = scope,
                    route = event,
                    load = load,
                    expected = pending,
                ) && !loading
            ) {
                // The wait records the request id, so after email sign-in the load effect finds it
                // through pendingSignIn and completeSignIn resumes the review.
                inbox.waitForSignIn(event.id, pending.requestId)
                scope.model.openEmailSignIn()
            }
        }

        AlertDialog(
            onDismissRequest = { signInSigning = null },
            confirmButton = {
                TextButton(onClick = waitForSignIn) {
                    Text(
                        text = stringResource(
                            R.string.studio_order_sign_continue,
                        ),
                    )
                }
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.swb_cancel),
                    onClick = { signInSigning = null },
                    style = InUCarButtonStyle.Text,
                )
            },
            text = {
                Text(
                    text = stringResource(
                        R.string.studio_order_sign_arrival_message,
                    ),
                )
            },
            shape = RoundedCornerShape(InUCarRadius.large),
            containerColor = InUCarPalette.elevated,
        )
    }
}

// True while the shell's order route is still this exact opening.
private fun openingIsCurrent(
    scope: WiringScope,
    route: PendingRoute,
): Boolean = scope.model.orderRoute.value?.matches(route) == true

/**
 * Also requires the wiring scope itself to be current, not just the route.
 */
private fun active(
    scope: WiringScope,
    route: PendingRoute,
): Boolean =
    scope.isCurrent() && openingIsCurrent(scope, route)

/**
 * Null when the order is not loaded or its reply has no signing.
 */
private fun currentSigning(
    load: ClientOrderLoad,
): ClientOrderSigning? =
    (load as? ClientOrderLoad.Ready)?.reply?.signing

/**
 * Example: a review of request A while pending fails once the reload reports A as signed, since
 * both id and status must match.
 */
private fun documentIsCurrent(
    scope: WiringScope,
    route: PendingRoute,
    load: ClientOrderLoad,
    expected: ClientOrderSigning,
): Boolean = active(scope, route) &&
    currentSigning(load)?.let { current ->
        current.requestId == expected.requestId &&
            current.status == expected.status
    } == true

/**
 * Only the opening still held by the shell may close.
 */
private fun closeOrder(
    inbox: StudioLinkInbox,
    route: PendingRoute,
    onClose: () -> Unit,
    scope: WiringScope,
) {
    if (!openingIsCurrent(scope, route)) return
    inbox.takeSignIn(route.id)
    onClose()
}

// Cancels signing work once the document it was started for is no longer current.
internal fun ClientOrderSigning.requireActive(
    scope: WiringScope,
    route: PendingRoute,
    load: ClientOrderLoad,
) {
    if (!documentIsCurrent(scope, route, load, this)) {
        // The coroutines library treats this exception as cancellation, so the flow stops rather
        // than reporting a failure.
        throw CancellationException()
    }
}

// Maps the order's wire snapshot onto the storage model used by the signing core.
private fun ClientOrderSnapshot.storageSnapshot():
ClientOrder.Snapshot = ClientOrder.Snapshot(
    studio = ClientOrder.Studio(
        name = studio.name,
        phone = studio.phone,
        address = studio.address,
    ),
    order = ClientOrder.Order(
        number = order.number,
        status = order.status,
        acceptedOn = order.acceptedOn,
        dueOn = order.dueOn,
    ),
    car = car?.let {
        // A missing car or money block stays null, and works keep their list order.
        ClientOrder.Car(title = it.title, plate = it.plate)
    },
    works = works.map {
        ClientOrder.Work(
            name = it.name,
            quantity = it.quantity,
            priceRubles = it.priceRubles,
        )
    },
    money = money?.let {
        ClientOrder.Money(
            totalRubles = it.totalRubles,
            paidRubles = it.paidRubles,
            remainingRubles = it.remainingRubles,
        )
    },
    documents = ClientOrder.Documents(
        naryad = documents.naryad,
        inspection = documents.inspection,
    ),
)
