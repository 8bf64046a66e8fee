/*
 * Lets a client turn a studio job into a quote request, submit it to chosen studios through a
 * gateway, and then jump to the resulting chat. The entry button keeps a saved open flag and shows
 * the request screen. That screen builds the gateway, offers the account's vehicle labels and
 * wires the presentation's submit callback to submitStudioQuote. A gateway exists only when the
 * store is client-side and the account records and frame scope belong to the same owner; otherwise
 * submitting yields a single save failure.
 */
package ru.rennono.inucar.feature.studiowork.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import ru.rennono.inucar.R
import ru.rennono.inucar.data.observeVehicles
import ru.rennono.inucar.feature.studios.StudioDirectoryBlocklist
import ru.rennono.inucar.feature.studiowork.team.studioUuid
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
fun StudioQuoteEntryButton(store: StudioChatStore?, quote: StudioQuoteContext) {
    // rememberSaveable keeps the screen open across configuration changes; the screen's close
    // callback resets it.
    var open by rememberSaveable { mutableStateOf(false) }
    InUCarButton(
        stringResource(R.string.swb_quote_studio),
        { open = true },
        Modifier.testTag("offer-to-studio"),
        style = InUCarButtonStyle.Secondary,
    )
    if (open) {
        StudioQuoteRequestScreen(store, quote) { open = false }
    }
}

@Composable
fun StudioQuoteRequestScreen(
    store: StudioChatStore?,
    quote: StudioQuoteContext,
    onClose: () -> Unit,
) {
    val records = LocalAccountRecords.current
    val scope = LocalFrameScope.current
    val owner = records?.accountId
    // Only a client-side store is passed on; a studio-side store becomes null, which leaves the
    // gateway null and keeps the inbox from showing.
    val asClient = store?.takeIf { it.api.side == StudioChatSide.Client }
    // Keyed on records so a different account gets a fresh flow; without an account id the list
    // stays empty.
    val vehicles by remember(records) {
        records?.takeIf { it.accountId != null }
            ?.observeVehicles()
            ?: flowOf(emptyList())
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Each vehicle is labelled by its non-blank nickname, else its make and model; labels failing
    // chatTextValid with limit 160 are dropped and duplicates collapsed, so two cars both
    // nicknamed Work give one entry.
    val vehicleNicknames = vehicles.map { it.info.nickname?.takeIf { it.isNotBlank() } ?: it.info.makeAndModel }
        .filter { chatTextValid(it, 160, true) }
        .distinct()
    val gateway = rememberStudioQuoteGateway(owner, asClient)
    // Changing the owner, frame generation or job discards the saved values inside, so a chat
    // opened for one account or job does not reappear for another.
    key(owner, scope?.generation, quote.jobId) {
        // Set together with openedChatId by onChat; while true and a client store exists the inbox
        // is shown, and the inbox's dismiss callback clears it.
        var photosFailed by rememberSaveable { mutableStateOf(false) }
        var openedChatId by rememberSaveable { mutableStateOf<String?>(null) }
        StudioQuotePresentation(
            available = gateway != null,
            nicknames = vehicleNicknames,
            quote = quote,
            store = asClient,
            onSubmit = { draft ->
                val stableOwner = owner
                val awaitedStore = asClient
                if (stableOwner == null || awaitedStore == null || gateway == null) {
                    // A one-item flow, so the presentation still receives a result when any
                    // dependency is missing.
                    flowOf(QuoteSubmission.Failed.Save)
                } else {
                    submitStudioQuote(stableOwner, awaitedStore, gateway, quote, draft)
                }
            },
            onChat = { chatId ->
                openedChatId = chatId?.toString()
                photosFailed = true
            },
            onClose = onClose,
        )
        if (photosFailed && asClient != null) {
            StudioChatInbox(asClient, openedChatId, { photosFailed = false }, true)
        }
    }
}

/**
 * A null result means the quote feature is unavailable; the screen passes it on as available =
 * false.
 */
@Composable
fun rememberStudioQuoteGateway(
    owner: String?,
    store: StudioChatStore?,
): StudioQuoteGateway? {
    val records = LocalAccountRecords.current
    val scope = LocalFrameScope.current
    val context = LocalContext.current.applicationContext
    // A new gateway is built whenever the owner, store, records, frame generation or context
    // changes.
    return remember(owner, store, records, scope?.generation, context) {
        if (owner == null || store == null || store.api.side != StudioChatSide.Client) {
            null
        } else if (records == null || records.accountId != owner || scope != null && scope.handle?.accountId != owner) {
            null
        } else {
            val observedVehicles = records.observeVehicles()
            val blocklist = StudioDirectoryBlocklist.get(context)
            StudioQuoteGateway(
                owner = owner,
                store = store,
                isCurrent = { scope?.isCurrent() != false },
                blocked = blocklist::read,
                hasVehicle = { nickname ->
                    observedVehicles.first().any { vehicle ->
                        (vehicle.info.nickname?.takeUnless(String::isBlank)
                            ?: vehicle.info.makeAndModel) == nickname
                    }
                },
            )
        }
    }
}

/**
 * A cold flow: nothing is sent until it is collected, and each collection submits again.
 */
fun submitStudioQuote(
    owner: String,
    store: StudioChatStore,
    gateway: StudioQuoteGateway,
    quote: StudioQuoteContext,
    draft: QuoteDraft,
): kotlinx.coroutines.flow.Flow<QuoteSubmission> = flow {
    // May be null, and that decides whether a photo that fails to prepare aborts the request.
    val jobId = studioUuid(quote.jobId)
    val request = ChatNewRequest(
        studioIds = draft.studios,
        vehicle = draft.vehicle,
        details = draft.details,
        comment = draft.comment,
        phone = draft.phone,
        jobId = jobId,
        operationId = draft.operation.toString(),
    )
    // Written by the photo lambda the gateway runs and read for every delivery, so once a failure
    // is recorded the deliveries that follow become Failed.Photos.
    var prepareFailed = false
    gateway.submit(owner, request) {
        val before = quote.before?.let { b -> prepareChatPhoto { ByteArrayInputStream(b) } }
        val after = quote.after?.let { b -> prepareChatPhoto { ByteArrayInputStream(b) } }
        // A photo that could not be prepared only fails the request when there is no job id.
        val failed = jobId == null
            && (quote.before != null && before == null
            || quote.after != null && after == null)
        prepareFailed = failed
        // Null hands the gateway no photos; with a job id, a failed photo just leaves its side
        // empty, for example StudioQuotePhotos(null, after).
        if (failed) {
            null
        } else {
            StudioQuotePhotos(before, after)
        }
    }.collect { delivery ->
        emit(
            if (prepareFailed) {
                QuoteSubmission.Failed.Photos
            } else {
                // Each delivery is mapped with the draft's operation and the store's snapshot as
                // it is at that moment.
                quoteSubmission(delivery, draft.operation, store.snapshot.value)
            },
        )
    }
}
