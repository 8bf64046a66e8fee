/*
 * Keeps the Compose-observable state of one account's studio workspace and passes nearly every
 * edit through `execute`. `execute` refuses new work while busy, launches the action in the given
 * scope, replaces `current` with the book file the store returns, and reports a failure as a
 * string resource in `notice`. Edits that can change what a client sees then call
 * `scheduleLinkRefresh`, which republishes any client link whose stored fingerprint no longer
 * matches the book; `linkLock` serializes these publications and revocations. Remote signing
 * (send, poll, cancel, reject) is serialized by `signingPoll` and only syncs when remote signing
 * is available and `storageMode` is "server". The funnel inbox refreshes on its own path: the file
 * cache first, then the network, with every write checked against `isOwnerCurrent`.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.studiowork.clientorder.studioOwnerOrderSnapshot

/**
 * Constructor parameters supply the account-scoped stores and the network hooks. `syncStudio`
 * reports success as a Boolean. `refreshAfter401` goes to every API client and by default returns
 * null. `accessToken` is a suspending supplier, read by the clients rather than stored here.
 */
class StudioWorkspaceState(
    internal val context: Context,
    accountID: String,
    records: LocalRecords,
    private val scope: CoroutineScope,
    private val syncStudio: suspend () -> Boolean,
    refreshAfter401: suspend (String?) -> String? = { null },
    // Guards against an async result landing after the studio session changed.
    private val isOwnerCurrent: () -> Boolean = { true },
    val accessToken: suspend () -> String,
) {
    // The pending delayed company commit. `stageCompany` cancels and replaces it, so only the last
    // draft in a 600 ms window is committed.
    private var companyDebounce: Job? = null
    // The running automatic republish job. `scheduleLinkRefresh` starts a new job only when this
    // one is null or no longer active.
    private var linkRefresh: Job? = null

    // Book store for this account, rooted in the app's files directory and also given the cache
    // directory.
    val storage = StudioBookStore(
        context.filesDir,
        accountID,
        records,
        context.cacheDir,
    )
    // Home layout kept per account, built from the same context and account ID as the store.
    internal val homeLayout = StudioHomeLayout(context, accountID)
    // Client-link and logo API. It shares the token supplier and 401 refresh hook with the signing
    // and funnel clients.
    private val api = StudioOrderLinks(accessToken, refreshAfter401 = refreshAfter401)
    // Each account gets its own pending-signature folder, keyed by the first 16 characters of the
    // `sha256Hex` of its account ID, so the raw ID does not appear in the path.
    private val signing = StudioRemoteSignApi(
        accessToken = accessToken,
        pendingDirectory = File(
            context.filesDir,
            "Studio/${sha256Hex(accountID).take(16)}/unconfirmed-signatures",
        ),
        refreshAfter401 = refreshAfter401,
    )
    // The funnel client also receives `isOwnerCurrent`, so it can check the session itself.
    private val funnelApi = StudioFunnelInboxApi(
        accessToken = accessToken,
        refreshAfter401 = refreshAfter401,
        isOwnerCurrent = isOwnerCurrent,
    )
    // File cache for the funnel dialogs. It is read only on a cold start and rewritten only when
    // the dialogs changed.
    private val funnelCache = StudioFunnelInboxCache(context.filesDir, accountID)
    // Null until the first refresh. `refreshFunnelInbox` takes null as the signal to paint the
    // cached inbox before going to the network.
    var funnelInbox by mutableStateOf<StudioFunnelInbox?>(null)
        private set
    // Last known remote signing request, keyed by lowercased order ID. Every lookup lowercases
    // too, so "ABC" and "abc" share one entry.
    private val requests = mutableStateMapOf<String, StudioRemoteSignRequest>()
    // String resource from `remoteSignError` for an order's last failed signature refresh. The
    // next successful refresh of that order removes it.
    private val signedDocumentErrors = mutableStateMapOf<String, Int>()
    // Marks orders with a signature refresh in flight, so a second call for the same order returns
    // at once; the entry is removed in `finally`.
    private val refreshingSignatures = mutableStateMapOf<String, Boolean>()
    // Together with `storageMode == "server"`, this flag gates every signing sync through
    // `canSyncSigning`.
    var remoteSignAvailable by mutableStateOf(false)
    // Serializes signing fetches, sends, cancels and rejects, so the `requests` map and the book
    // re-reads they cause never interleave.
    private val signingPoll = Mutex()
    // Latest book file. Almost every edit replaces it with the value the store returns, so the UI
    // always shows the store's result.
    var current by mutableStateOf<StudioBookFile?>(null)
        private set
    // String resource ID for the message currently shown. `execute` clears it before each action,
    // and some actions set it even when they succeed.
    var notice by mutableStateOf<Int?>(null)
        internal set
    // True while an `execute` action runs. New `execute` calls are dropped, signature polls skip,
    // and `commitCompany` waits until it turns false.
    var busy by mutableStateOf(false)
        internal set
    // Order whose stage change failed, so the UI can offer a retry. Only `execute` sets it, and
    // `dismissNotice` clears it.
    var failedStageOrderId by mutableStateOf<String?>(null)
        internal set
    // Published client links, looked up by lowercased order ID. Each store call that changes a
    // link returns the whole new map.
    var linkRecords by mutableStateOf<Map<String, StudioOrderLinkRecord>>(emptyMap())
        private set
    // True when at least one link's recorded fingerprint needs a refresh for an order still in the
    // book.
    var linkOutOfDate by mutableStateOf(false)
        private set
    // Serializes manual publishing, automatic republishing and revocations, so a revocation cannot
    // race a republish of the same order.
    private val linkLock = Mutex()
    // Unsaved company edit. It stays non-null until it is committed, found equal to the stored
    // company, or consumed by a logo save.
    var companyDraft by mutableStateOf<StudioCompany?>(null)
        private set
    // Set when the logo was stored locally but the server upload or delete failed. It is kept
    // apart from `notice`, so the local save still counts as a success.
    var companyLogoNotice by mutableStateOf<Int?>(null)
        private set
    // PDF currently opened for viewing. The open methods set it, and `closePdf` clears it.
    var pdf by mutableStateOf<File?>(null)
        private set
    // Passed into every client-link snapshot, so it is part of the published fingerprint input.
    var studioTier by mutableStateOf<String?>(null)
    var documentsAvailable by mutableStateOf(false)
    // Only the value "server" allows client links and signing sync.
    var storageMode by mutableStateOf<String?>(null)

    // Null until a book file has been loaded or observed.
    val book: StudioBook?
        get() = current?.book

    /** The studio session this state was made for is still the signed-in owner's. */
    val ownerCurrent: Boolean
        get() = isOwnerCurrent()

    // Books written in a newer format than 1 are read-only here.
    val editable: Boolean
        get() = (book?.formatVersion ?: Int.MAX_VALUE) <= 1

    // The links are assigned before `current`, so the freshness check right after sees both.
    // Running through `execute` means a failure shows `sw_book_error`, and the load is skipped
    // while another action is busy.
    fun load() {
        execute(R.string.sw_book_error) {
            val book = storage.read()
            val links = storage.readLinks()
            linkRecords = links
            current = book
            // This only updates `linkOutOfDate`; `load` does not start a republish.
            checkLinkFreshness()
        }
    }

    // ---- StudioWorkspaceState.2.kt ----
    suspend fun refreshFunnelInbox() {
        // Leaves the state untouched once the studio session is no longer the signed-in owner's.
        if (!isOwnerCurrent()) return
        // Cold start paints the cached inbox before the network answers;
        // later refreshes start from what the tabs already show.
        if (funnelInbox == null) {
            // The cache is read off the main thread. If it holds nothing, the later fallback
            // starts from an empty inbox.
            val cached = withContext(Dispatchers.IO) { funnelCache.read() }
            // Checked again after the IO hop, since the session may have changed while the read
            // ran.
            if (!isOwnerCurrent()) return
            funnelInbox = cached
        }
        // Both the merge base and the later comparison use this value, so an unchanged network
        // answer writes nothing.
        val currentInbox = funnelInbox ?: StudioFunnelInbox()
        // The loader passes the localized default client label to the funnel API;
        // `refreshStudioFunnelInbox` decides how the answer is combined with `currentInbox`.
        val next = refreshStudioFunnelInbox(currentInbox) {
            funnelApi.list(context.getString(R.string.sw_client))
        }
        // The cache is only rewritten when the dialogs actually changed.
        if (next.dialogs != currentInbox.dialogs) {
            withContext(Dispatchers.IO) {
                // Re-check after the hop: an account that changed while we
                // waited elsewhere must not persist an inbox read under it.
                // A failed write is ignored.
                if (isOwnerCurrent()) {
                    runCatching { funnelCache.write(next.dialogs) }
                }
            }
        }
        // Publishing to the UI is gated as well, so a late answer for a replaced session is
        // dropped.
        if (isOwnerCurrent()) funnelInbox = next
    }

    /** Keeps the funnel's chat inbox fresh while the caller collects (the funnel screen, while resumed). */
    suspend fun collectFunnelInbox() = coroutineScope { studioFunnelRefresh(this@StudioWorkspaceState) }

    // Collects the store's book flow until the caller is cancelled. Only a value different from
    // `current` replaces it and schedules a link refresh, so equal re-emissions cause no
    // republish.
    suspend fun observeBook() {
        try {
            storage.observe().collect {
                if (current != it) {
                    current = it
                    scheduleLinkRefresh()
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the collector stops normally. Any other failure ends the
            // collection with `sw_book_error`.
            throw error
        } catch (_: Exception) {
            notice = R.string.sw_book_error
        }
    }

    // Composable lookup of a book attachment. It returns null while loading, and also when `name`
    // is null or the book has no file for that name.
    @Composable
    fun studioAttachment(name: String?): File? {
        val book = current
        val file = name?.let { book?.files?.get(it) }
        // The flow is remembered against the storage, the name and the resolved file entry. If the
        // book maps the name to a different file, a new flow is created.
        val flow = remember(storage, name, file) { storage.observeAttachment(book, name) }
        // Keying on the flow drops the state collected from the previous flow, so an old file is
        // not shown while the new one loads.
        return key(flow) { flow.collectAsStateWithLifecycle(null).value }
    }

    // `fresh` chooses between the create and save error messages. `done` receives the order as
    // re-read from the saved book by ID. If it is missing, `checkNotNull` throws, `execute`
    // reports it as the error, and no link refresh runs.
    fun saveOrder(order: StudioOrder, fresh: Boolean, done: (StudioOrder) -> Unit) {
        execute(if (fresh) R.string.sw_create_error else R.string.sw_save_error) {
            current = storage.saveOrder(order)
            done(checkNotNull(current?.book?.order(order.id)))
            scheduleLinkRefresh()
        }
    }

    // Both the old and the new stage go to the store. On failure, `retryStageOrderId` makes
    // `execute` set `failedStageOrderId` to this order.
    fun changeOrderStage(orderId: String, from: StudioOrderStatus, to: StudioOrderStatus) {
        execute(R.string.sw_save_error, retryStageOrderId = orderId) {
            current = storage.changeOrderStage(orderId, from, to)
            scheduleLinkRefresh()
        }
    }

    // ---- StudioWorkspaceState.3.kt ----

    fun saveClient(client: StudioClient, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        // `done` runs before the link refresh is scheduled; if the save throws, neither runs.
        current = storage.saveClient(client); done(); scheduleLinkRefresh()
    }

    // The photo is optional and handed to the store together with the car.
    fun saveCar(car: StudioCar, photo: File? = null, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        current = storage.saveCar(car, photo); done(); scheduleLinkRefresh()
    }

    // A blocked removal shows the given notice instead of failing.
    private fun removeContact(blocked: Int, done: () -> Unit, removal: suspend () -> StudioBookFile) =
        execute(R.string.sw_contact_delete_error, onSuccess = done) {
            // A blocked removal is caught inside the action: `current` stays unchanged and the
            // blocked notice is shown. `execute` sees a normal finish and still calls `done`.
            try { current = removal() } catch (_: StudioRemovalBlocked) { notice = blocked }
        }

    // Client removal shows `sw_client_delete_blocked` when the store refuses it.
    fun removeClient(id: String, done: () -> Unit) =
        removeContact(R.string.sw_client_delete_blocked, done) { storage.removeClient(id) }

    // Car removal shows `sw_car_delete_blocked` when the store refuses it.
    fun removeCar(id: String, done: () -> Unit) =
        removeContact(R.string.sw_car_delete_blocked, done) { storage.removeCar(id) }

    // Company edits are staged and committed after a short pause; flushCompany commits at once.
    fun stageCompany(draft: StudioCompany) {
        // Ignored when the book is not editable, which includes having no book (a missing format
        // version counts as newest), or when the company is read-only.
        if (!editable || current?.companyReadOnly == true) return
        companyDraft = draft
        // Example: drafts staged at 0 ms and 300 ms cancel each other's timers, so one commit of
        // the second draft runs near 900 ms.
        companyDebounce?.cancel()
        companyDebounce = scope.launch {
            delay(600)
            commitCompany()
        }
    }

    // Cancels the timer and commits in a new coroutine. `done` runs once nothing remains to save,
    // or after a successful save with no newer draft.
    fun flushCompany(done: () -> Unit = {}) {
        companyDebounce?.cancel()
        scope.launch { commitCompany(done) }
    }

    private suspend fun commitCompany(done: () -> Unit = {}) {
        // Waits for any running action to finish, because `execute` would otherwise drop this
        // commit while busy.
        snapshotFlow { busy }.first { !it }
        // With no draft there is nothing to write, and `done` still runs.
        val draft = companyDraft ?: return done()
        // A draft equal to the stored company is cleared without a write.
        if (draft == book?.company) {
            companyDraft = null
            return done()
        }
        // If `stageCompany` put a newer draft in place during the save, that draft is kept and
        // `done` is not called; its own timer commits it later.
        execute(
            R.string.sw_client_save_failed,
            onSuccess = {
                if (companyDraft == draft) companyDraft = null
                if (companyDraft == null) done()
            },
        ) {
            current = storage.saveCompany(draft)
            scheduleLinkRefresh()
        }
    }

    // ---- StudioWorkspaceState.4.kt ----

    fun changeCompanyLogo(logo: StudioLogo?) {

        // The logo is saved locally first and then sent to the server. A network failure only sets
        // `companyLogoNotice`, so `execute` treats the call as a success and the local save
        // stands.
        execute(R.string.sw_company_logo_save_error) {
            companyLogoNotice = null
            // Building on the draft when there is one means unsaved company edits go to the store
            // along with the logo.
            val base = companyDraft ?: checkNotNull(book).company
            val saved = storage.saveCompanyLogo(base, logo)
            current = saved
            // On the next line, a draft equal to `base` is dropped, since `base` is what went to
            // the store. Only a draft staged while the save was suspended survives, and it takes
            // the stored logo file name.
            val savedCompany = checkNotNull(book).company
            // Keep an unsaved draft, but give it the logo file that was just stored.
            companyDraft = companyDraft?.takeIf { it != base }?.copy(logoFileName = savedCompany.logoFileName)
            // A null logo deletes it on the server; otherwise the new logo is uploaded.
            // Cancellation still propagates.
            try {
                if (logo == null) api.deleteLogo() else api.putLogo(logo)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                companyLogoNotice = if (logo == null) R.string.sw_company_logo_delete_network else R.string.sw_company_logo_upload_network
            }
        }
    }

    // Stores the signatures for the order under the given fingerprint, with a name and a PNG per
    // signer role. `done` runs before the link refresh.
    fun sign(
        order: StudioOrder,
        fingerprint: String,
        names: Map<StudioSignerRole, String>,
        pngs: Map<StudioSignerRole, ByteArray>,
        done: () -> Unit,
    ) {
        execute(R.string.sw_sign_error) {
            current = storage.sign(order.id, fingerprint, names, pngs)
            done()
            scheduleLinkRefresh()
        }
    }

    // The store returns the new book and the number of services it added; `done` receives that
    // count. `onlyIfEmpty` is passed through unchanged.
    fun fillStarterServices(starter: List<StudioStarterService>, onlyIfEmpty: Boolean, done: (Int) -> Unit = {}) {
        execute(R.string.sw_client_save_failed) {
            val (saved, count) = storage.fillStarterServices(starter, onlyIfEmpty)
            current = saved
            done(count)
        }
    }

    fun saveService(service: StudioService, done: () -> Unit) {
        execute(R.string.sw_client_save_failed) {
            current = storage.saveService(service)
            done()
        }
    }

    // `done` goes to `execute` as `onSuccess`, so it runs after the action completes without
    // error.
    fun removeService(id: String, done: () -> Unit) {
        execute(R.string.sw_client_save_failed, onSuccess = done) {
            current = storage.removeService(id)
        }
    }

    // Order lines feed client links, so a link refresh follows the save.
    fun saveOrderLine(orderID: String, line: StudioOrderLine, done: () -> Unit) {
        execute(R.string.sw_save_error) {
            current = storage.saveOrderLine(orderID, line)
            done()
            scheduleLinkRefresh()
        }
    }

    // Saves the line together with a service link and an optional price. It uses its own error
    // message, and `done` runs only after success.
    fun saveOrderLineWithService(orderID: String, line: StudioOrderLine, serviceID: String, price: Long?, done: () -> Unit) {
        execute(R.string.sw_service_save_error, onSuccess = done) {
            current = storage.saveOrderLineWithService(orderID, line, serviceID, price)
            scheduleLinkRefresh()
        }
    }

    // ---- StudioWorkspaceState.5.kt ----

    fun ensureArticles(defaults: List<StudioArticle>) = execute(R.string.sw_client_save_failed) {
        // Hands the default articles to the store and shows the book it returns.
        current = storage.ensureArticles(defaults)
    }

    fun saveArticle(article: StudioArticle, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        current = storage.saveArticle(article)
        done()
    }

    // Archives rather than removes the article, as far as this state is concerned.
    fun archiveArticle(id: String) = execute(R.string.sw_client_save_failed) {
        current = storage.archiveArticle(id)
    }

    // The month passed is the device's current month at call time.
    fun setStaffFired(id: String, fired: Boolean) = execute(R.string.sw_client_save_failed) {
        current = storage.setStaffFired(id, fired, YearMonth.now())
    }

    fun saveStaff(member: StudioStaff, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        current = storage.saveStaff(member)
        done()
    }

    // `done` runs inside the action, right after `current` is replaced.
    fun addAccrual(accrual: StudioAccrual, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        current = storage.addAccrual(accrual)
        done()
    }

    // Here done is handed to execute instead of being called inside the block.
    fun removeAccrual(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, onSuccess = done) {
        current = storage.removeAccrual(id)
    }

    // Marks the given month as skipped for that staff member's salary.
    fun skipStaffSalary(id: String, month: YearMonth) = execute(R.string.sw_client_save_failed) {
        current = storage.skipStaffSalary(id, month)
    }

    // Default accounts and articles are built from the context, so their names follow the current
    // locale.
    fun prepareFinance() = execute(R.string.sw_client_save_failed) {
        val accounts = studioDefaultAccounts(context)
        val articles = studioDefaultArticles(context)
        current = storage.prepareFinance(accounts, articles)
    }

    // `done` runs inside the action after the operation is stored.
    fun addOperation(operation: StudioMoneyOperation, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        current = storage.addOperation(operation)
        done()
    }

    // ---- StudioWorkspaceState.6.kt ----

    // The store also receives a localized operation note naming the staff member.
    fun recordStaffPayout(id: String, staff: StudioStaff, amount: Long, accountID: String, day: LocalDate, comment: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, onSuccess = done) { current = storage.recordStaffPayout(id, staff.id, amount, accountID, day, comment, context.getString(R.string.sw_staff_payout_comment, staff.name)) }
    // Changes only the amount and the day of an existing operation.
    fun editOperation(id: String, amount: Long, day: LocalDate, done: () -> Unit) = execute(R.string.sw_client_save_failed, onSuccess = done) { current = storage.editOperation(id, amount, day) }
    fun removeOperation(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, onSuccess = done) { current = storage.removeOperation(id) }

    // Unlike its neighbours, `saveRecurring` calls `done` inside the action and has a no-op
    // default.
    fun saveRecurring(rule: StudioRecurringExpense, done: () -> Unit = {}) = execute(R.string.sw_client_save_failed) { current = storage.saveRecurring(rule); done() }
    fun removeRecurring(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, onSuccess = done) { current = storage.removeRecurring(id) }
    // Builds the report for the month and shares it. The `pdf` flag chooses both the format and
    // the MIME type. With no book loaded, `checkNotNull` fails and the export error is shown.
    fun exportReport(month: YearMonth, pdf: Boolean) = execute(R.string.sw_report_export_error) {
        val file = studioExportReport(context, checkNotNull(book), month, pdf)
        context.shareStudioFile(file, if (pdf) "application/pdf" else "text/csv")
    }

    // Lead edits do not schedule a link refresh.
    fun saveLead(lead: StudioLead, done: () -> Unit = {}) = execute(R.string.sw_client_save_failed, onSuccess = done) { current = storage.saveLead(lead) }
    fun removeLead(id: String, done: () -> Unit) = execute(R.string.sw_client_save_failed, onSuccess = done) { current = storage.removeLead(id) }

    // ---- StudioWorkspaceState.7.kt ----

    fun bookLead(lead: StudioLead, done: (StudioLeadBooking) -> Unit) =
        execute(R.string.sw_client_save_failed) {
            // A lead becomes a client with a localized placeholder name and a note naming the
            // lead's source.
            val name = context.getString(R.string.sw_unnamed_client)
            val note = context.getString(
                R.string.sw_lead_client_comment, context.getString(lead.source.label()),
            )
            // The store returns the new book and the booking result; `done` receives the booking.
            val (model, booked) = storage.bookLead(lead.id, name, note)
            current = model
            done(booked)
        }

    // Certificate saves, removals, redemptions and restores all call `done` only after success.
    fun saveCertificate(certificate: StudioCertificate, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, onSuccess = done) {
            current = storage.saveCertificate(certificate)
        }

    fun removeCertificate(id: String, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, onSuccess = done) {
            current = storage.removeCertificate(id)
        }

    // The redemption day is recorded as given.
    fun redeemCertificate(id: String, day: LocalDate, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, onSuccess = done) {
            current = storage.redeemCertificate(id, day)
        }

    fun restoreCertificate(id: String, done: () -> Unit) =
        execute(R.string.sw_client_save_failed, onSuccess = done) {
            current = storage.restoreCertificate(id)
        }

    /** Правка осмотра заказа функцией [edit]; после сохранения обновляются связи. */
    fun editInspection(
        orderID: String,
        error: Int = R.string.sw_save_error,
        transform: (StudioInspection) -> StudioInspection,
        done: () -> Unit = {},
    ) = execute(error, onSuccess = done) {
        // The store applies `transform` to the order's inspection. Callers can replace the error
        // message through `error`.
        current = storage.editInspection(orderID, transform)
        scheduleLinkRefresh()
    }

    /** Фото к отметке осмотра. */
    fun addInspectionPhoto(orderID: String, markID: String, photo: File) {
        execute(R.string.sw_act_photo_add_error) {
            try {
                current = storage.addInspectionPhoto(orderID, markID, photo)
            } finally {
                // Исходный файл фото удаляется и при ошибке.
                photo.delete()
            }
            // Reached only when the store call succeeded. On failure the photo is still deleted
            // and the exception reaches `execute`.
            scheduleLinkRefresh()
        }
    }

    /** Подписание акта осмотра через [StudioBookStore.sign]. */
    fun signInspection(
        order: StudioOrder,
        fingerprint: String,
        intake: StudioIntake,
        names: Map<StudioSignerRole, String>,
        pngs: Map<StudioSignerRole, ByteArray?>,
        done: () -> Unit,
    ) = execute(R.string.sw_act_sign_error, onSuccess = done) {
        // Unlike `sign`, this accepts a null PNG for a role and also passes the intake to the
        // store.
        current = storage.sign(order.id, fingerprint, names, pngs, intake)
        scheduleLinkRefresh()
    }

    // ---- StudioWorkspaceState.8.kt ----
    fun shareLook(look: StudioLook, source: File, host: Context) = execute(R.string.sw_share_error) {
        // The share copy is made off the main thread. Any extension other than "png" is shared as
        // JPEG.
        val file = withContext(Dispatchers.IO) { shareLookFile(source) }
        val mime = if (file.extension == "png") "image/png" else "image/jpeg"
        // The book may have changed during the copy. If no look has the same ID and image file,
        // the copy is deleted and the share fails with `sw_share_error`.
        if (book?.looks.orEmpty().none { it.id == look.id && it.imageFileName == look.imageFileName }) {
            file.delete()
            throw StudioWriteException()
        }
        host.shareStudioFile(file, mime)
    }
    // Renders from the current book rather than the caller's copy of the order. A missing
    // inspection is replaced by a blank one, so a PDF is always produced.
    fun openInspectionPdf(order: StudioOrder) = execute(R.string.sw_document_render_error) {
        val currentFile = requireNotNull(current)
        val currentOrder = currentFile.book.order(order.id) ?: throw StudioWriteException()
        val inspection = currentFile.book.inspection(currentOrder.id) ?: StudioInspection.blank(currentOrder.id)
        pdf = renderInspectionPdf(context, storage, currentOrder, currentFile, inspection)
    }
    // Renders through `naryadPdf`, so a signed order gets its signed layout.
    fun openPdf(order: StudioOrder, markExported: Boolean) = execute(R.string.sw_document_render_error) {
        pdf = naryadPdf(order.id, markExported)
    }
    // Passes the proof as `remotePreview` and never marks the order exported.
    fun openRemoteNaryadPreview(order: StudioOrder, proof: StudioNaryadDraftProof) = execute(R.string.sw_document_render_error) {
        val currentFile = requireNotNull(current)
        val currentOrder = currentFile.book.order(order.id) ?: throw StudioWriteException()
        pdf = renderNaryad(
                context = context,
                store = storage,
                order = currentOrder,
                version = currentFile,
                remotePreview = proof,
            )
    }
    // Resolves the order from the current book, then checks in order: signed document still
    // loading, company filled, inspection present. Only then does it render and view, print or
    // share.
    fun openDocument(order: StudioOrder, kind: StudioDocumentKind, action: StudioDocumentAction, host: Context) = execute(R.string.sw_document_render_error) {
        val currentFile = requireNotNull(current)
        val currentBook = currentFile.book
        val currentOrder = currentBook.order(order.id) ?: throw StudioWriteException()
        // While the remote signing request is still waiting on this book, a loading notice is
        // shown instead of rendering an unsigned copy.
        if (kind == StudioDocumentKind.naryad && waitingForSignedDocument(currentOrder, currentBook)) {
            notice = R.string.sw_signed_pdf_loading
            return@execute
        }
        val signedDocumentReady = kind == StudioDocumentKind.naryad &&
            currentBook.clientAppSignature(currentOrder) != null &&
            currentBook.signatureState(currentOrder) == StudioSignatureState.Signed
        // Example: a blank company name with a Signed client signature still opens the naryad,
        // because the signed layout is used.
        if (currentBook.company.name.isBlank() && !signedDocumentReady) {
            notice = R.string.sw_fill_company
            return@execute
        }
        val file = when (kind) {
            // Opening the naryad here always asks `naryadPdf` to mark the order exported.
            StudioDocumentKind.naryad -> naryadPdf(currentOrder.id, true)
            StudioDocumentKind.inspection -> {
                currentBook.inspection(currentOrder.id)
                    ?.let { renderInspectionPdf(context, storage, currentOrder, currentFile, it) }
                    ?: run {
                        // An order without an inspection shows a notice instead of an empty act.
                        notice = R.string.sw_document_missing_act
                        return@execute
                    }
            }
        }
        // Print and share failures are caught here and turned into notices, so `execute` still
        // finishes normally.
        when (action) {
            StudioDocumentAction.view -> pdf = file
            StudioDocumentAction.print -> if (runCatching { host.printStudioPdf(file) }.isFailure) {
                notice = R.string.sw_document_print_error
            }
            StudioDocumentAction.share -> if (runCatching { host.sharePdf(file) }.isFailure) {
                notice = R.string.sw_share_error
            }
        }
    }

    // ---- StudioWorkspaceState.9.kt ----
    private suspend fun naryadPdf(orderID: String, markExported: Boolean): File {
        // The returned file is rendered from the version read here, before any export marking.
        val version = checkNotNull(current)
        val order = version.book.order(orderID) ?: throw StudioWriteException()
        // The signed layout is used only once the client's signature is in the Signed state.
        val signed = version.book.clientAppSignature(order)?.takeIf { version.book.signatureState(order) == StudioSignatureState.Signed }
        val file = if (signed != null) signedPdf(version, order, signed) else renderNaryad(context, storage, order, version)
        // Export is marked only when the book is editable; the marked book becomes the new
        // `current`.
        if (markExported && editable) current = storage.markExported(order.id)
        return file
    }

    // Requires a client app signature in any state, and renders the signed layout without marking
    // the order exported.
    fun openSignedNaryad(order: StudioOrder) = execute(R.string.sw_pdf_error, action = {
        val version = checkNotNull(current)
        val safeOrder = version.book.order(order.id) ?: throw StudioWriteException()
        val signed = version.book.clientAppSignature(safeOrder) ?: throw StudioWriteException()
        pdf = signedPdf(version, safeOrder, signed)
    })

    // True only once both the signed document and the ink image resolve locally.
    @Composable fun signedPdfAvailable(signed: StudioSignature): Boolean {
        val document = studioAttachment(signed.documentFileName)
        val image = studioAttachment(signed.imageFileName)
        return document != null && image != null
    }

    // The cached request for the order, possibly null, is passed to the loader. If the files
    // cannot be loaded, `StudioSignedPdfMissing` is thrown.
    private suspend fun signedPdf(version: StudioBookFile, order: StudioOrder, signed: StudioSignature): File {
        val exchange = signatureRequest(order.id)
        val files = loadStudioSignedFiles(storage, version, signed, exchange) ?: throw StudioSignedPdfMissing()
        return renderSignedNaryad(context, order, signed, files.pdf, files.ink)
    }

    // The order ID is lowercased to match how requests are stored.
    fun signatureRequest(orderId: String): StudioRemoteSignRequest? = requests[orderId.lowercase()]
    // True only when sync is possible and the cached request reports that it is waiting for the
    // book's client signature.
    fun waitingForSignedDocument(order: StudioOrder, book: StudioBook): Boolean = canSyncSigning() &&
        signatureRequest(order.id)?.let { it.isWaitingForBook(book.clientAppSignature(order)) } == true

    fun signedDocumentError(orderId: String): Int? = signedDocumentErrors[orderId.lowercase()]
    fun isRefreshingSignature(orderId: String): Boolean = refreshingSignatures[orderId.lowercase()] == true
    // Launched directly in the scope, not through `execute`, so it neither sets `busy` nor clears
    // the notice.
    fun retrySignatureRequest(orderId: String) { scope.launch { refreshSignatureRequest(orderId) } }

    // ---- StudioWorkspaceState.10.kt ----

    // Fetches the remote signing request for an order and re-reads the book when the
    // signed result still has to be pulled from the server.
    suspend fun refreshSignatureRequest(orderId: String) {
        // Skips while an action is busy, so a poll does not interleave with an edit.
        if (!canSyncSigning() || busy) return
        val normalized = orderId.lowercase(Locale.ROOT)
        // This check-and-set happens before waiting for the lock, so repeated calls for one order
        // do not queue behind it.
        if (isRefreshingSignature(normalized)) return
        refreshingSignatures[normalized] = true
        try {
            signingPoll.withLock {
                // `busy` is checked again after waiting for the lock and after the fetch; if an
                // action started meanwhile, the result is discarded.
                if (busy) return@withLock
                val previous = requests[normalized]
                val request = signing.fetch(normalized)
                if (busy) return@withLock
                if (request == null) {
                    requests.remove(normalized)
                } else {
                    requests[normalized] = request
                }
                // A request that was pending and is now gone shows the cancelled notice.
                if (previous?.status == "pending" && request == null) {
                    notice = R.string.sw_remote_sign_cancelled
                }
                // `clientSignature` is the signature recorded in the local book for this order, if
                // any.
                val book = current
                val clientSignature = book?.book?.let { studioBook ->
                    studioBook.order(normalized)?.let { studioBook.clientAppSignature(it) }
                }
                // A signed request whose document or image is not stored locally yet.
                val missingSignedDocument = request?.status == "signed" &&
                    request.matches(clientSignature) &&
                    book != null &&
                    clientSignature != null &&
                    (
                        clientSignature.documentFileName?.let { fileName ->
                            storage.resolveAttachment(book, fileName)
                        } == null ||
                            storage.resolveAttachment(book, clientSignature.imageFileName) == null
                    )
                // When the server is waiting for the book, or its signed files are missing
                // locally, the book is synced and re-read.
                if ((request?.isWaitingForBook(clientSignature) == true) || missingSignedDocument) {
                    syncSigningBook()
                    current = storage.read()
                }
                // A successful pass clears any earlier error for this order.
                signedDocumentErrors.remove(normalized)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any failure other than cancellation becomes a stored per-order error, mapped by
            // `remoteSignError`.
            signedDocumentErrors[normalized] = remoteSignError(error)
        } finally {
            refreshingSignatures.remove(normalized)
        }
    }

    // Reads two mutable fields, so its answer can change across any suspension.
    private fun canSyncSigning(): Boolean = remoteSignAvailable && storageMode == "server"

    // ---- StudioWorkspaceState.11.kt ----

    private suspend fun syncSigningBook() {
        // Checked before and after the sync, because the flags can change while `syncStudio` is
        // suspended.
        if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
        if (!syncStudio()) throw StudioSignFailure("sync_failed")
        if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
    }

    // Stores the studio signature for the order (reusing an existing proof if there is one)
    // and delivers the signature request, all under the signing lock.
    fun sendForSignature(
        orderId: String,
        shown: StudioNaryadEdition,
        name: String,
        png: ByteArray,
        sent: () -> Unit,
    ) = execute(R.string.sw_remote_sign_unavailable, true, onSuccess = sent) {
        // The signing lock covers the proof save and the delivery, so a poll cannot replace
        // `requests` halfway through.
        signingPoll.withLock {
            // A company name is required; without one the error maps to `sw_fill_company`.
            val companyReady = book?.company?.name?.isNotBlank() == true
            if (!companyReady) throw StudioSignFailure("company_incomplete")
            syncSigningBook()
            // The book is re-read after the sync, so the proof check sees the server's latest
            // state.
            var file = storage.read()
            current = file
            // An existing proof for the same edition, name and image is reused instead of being
            // saved again.
            var signature = reusableStudioProof(file, orderId, shown, name, png)
            if (signature == null) {
                file = storage.saveStudioProof(orderId, shown, name, png)
                current = file
                // The saved proof is found by the studio-role signature ID, compared ignoring
                // case.
                signature = file.book.signatures.firstOrNull {
                    it.id.equals(signatureID(orderId, StudioSignerRole.studio), true)
                } ?: throw StudioSignFailure("not_saved")
            }
            // Example: the first attempt fails with "order_not_synced" and the second succeeds.
            // Any other code, or a second failure, goes to `execute`.
            try {
                deliverSignatureRequest(orderId, shown, signature)
            } catch (error: StudioLinkFailure) {
                // One more attempt when the server reports the order as not synced yet.
                if (error.code != "order_not_synced") throw error
                deliverSignatureRequest(orderId, shown, signature)
            }
        }
    }

    // ---- StudioWorkspaceState.12.kt ----


    // Syncs the signing book, checks the order and its signatures, renders the document and
    // sends the signature request while holding the link lock.
    private suspend fun deliverSignatureRequest(
        orderId: String,
        edition: StudioNaryadEdition,
        signature: StudioSignature,
    ) {
        // Syncs and re-reads, so the checks below run against the server's latest book.
        syncSigningBook()
        val file = storage.read().also { this@StudioWorkspaceState.current = it }
        var order = file.book.order(orderId) ?: throw StudioSignEditChanged()
        // This is the stored file for the signature image; if it is missing, the proof counts as
        // not saved.
        val imageFileName = file.files[signature.imageFileName]
            ?: throw StudioSignFailure("not_saved")
        // A change to the edition or a missing proof means the document shown to the user is out
        // of date.
        if (studioNaryadEdition(order, file.book) != edition ||
            signature !in file.book.naryadSignatures(order)
        ) {
            throw StudioSignEditChanged()
        }
        val current = file.book.clientAppSignature(order)
        if (current != null && file.book.signatureState(order) == StudioSignatureState.Signed) {
            throw StudioSignAlreadySigned()
        }
        // Any render or read failure that is neither cancellation nor a signing failure becomes
        // "invalid_document".
        val bytes = try {
            val pdf = renderNaryad(
                context = context,
                store = storage,
                order = order,
                version = file,
                studioProof = signature,
            )
            withContext(Dispatchers.IO) { pdf.readBytes() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: StudioSignFailure) {
            throw error
        } catch (_: Exception) {
            throw StudioSignFailure("invalid_document")
        }
        // Under the link lock, the order is verified, its client link is published, and the book
        // is re-read and verified again. Only then is the request sent, so a publication that
        // changed the book is caught.
        linkLock.withLock {
            var latest = storage.read().also { this@StudioWorkspaceState.current = it }
            order = verifiedOrder(orderId, edition, signature, imageFileName, file, latest)
            publishClientLinkLocked(order, latest)
            latest = storage.read().also { this@StudioWorkspaceState.current = it }
            verifiedOrder(orderId, edition, signature, imageFileName, file, latest)
            val request = signing.send(
                orderId = orderId,
                edition = edition,
                fileName = signature.imageFileName,
                pdf = bytes,
            )
            // The returned request is cached under the lowercased order ID, and
            // `waitingForSignedDocument` reads it from there.
            requests[orderId.lowercase(Locale.ROOT)] = request
        }
    }

    // Re-checks a freshly read book against the state the request was prepared from.
    private fun verifiedOrder(
        orderId: String,
        edition: StudioNaryadEdition,
        signature: StudioSignature,
        imageFileName: String,
        original: StudioBookFile,
        file: StudioBookFile,
    ): StudioOrder {
        // Beyond the first checks, this also requires the same image file mapping and an unchanged
        // company since the original read.
        val order = file.book.order(orderId) ?: throw StudioSignEditChanged()
        if (studioNaryadEdition(order, file.book) != edition ||
            signature !in file.book.naryadSignatures(order) ||
            file.files[signature.imageFileName] != imageFileName ||
            file.book.company != original.book.company
        ) {
            throw StudioSignEditChanged()
        }
        if (file.book.clientAppSignature(order) != null &&
            file.book.signatureState(order) == StudioSignatureState.Signed
        ) {
            throw StudioSignAlreadySigned()
        }
        // Storage mode is checked last, after the book-based checks.
        if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
        return order
    }

    // ---- StudioWorkspaceState.13.kt ----

    suspend fun revokeSignatureLink(orderId: String) {
        // Throws directly to the caller; the cached request is removed only after the server
        // cancel succeeds.
        signingPoll.withLock {
            if (!canSyncSigning()) throw StudioSignFailure("server_storage_required")
            signing.cancel(orderId)
            requests.remove(orderId.lowercase())
            notice = R.string.sw_remote_sign_cancelled
        }
    }

    /** Отменяет запрос подписи для заказа. */
    fun cancelSignatureRequest(orderId: String) {
        // Failures are mapped by `remoteSignError`, since `reportRemoteSignError` is true.
        execute(R.string.sw_remote_sign_unavailable, true) {
            revokeSignatureLink(orderId)
        }
    }

    /** Отклоняет запрос подписи и обновляет текущую книгу. */
    fun rejectSignatureRequest(orderId: String, requestId: String) {
        execute(R.string.sw_remote_sign_unavailable, true) {
            // The request is rejected on the server and dropped locally first. A failure of the
            // following sync only sets a notice, so `execute` still counts the call as a success.
            signingPoll.withLock {
                signing.reject(orderId, requestId)
                requests.remove(orderId.lowercase())
                try {
                    syncSigningBook()
                    val refreshed = storage.read()
                    current = refreshed
                    scheduleLinkRefresh()
                } catch (error: CancellationException) {
                    throw error
                } catch (e: Exception) {
                    notice = R.string.sw_remote_sign_reject_sync_failed
                }
            }
        }
    }

    fun closePdf() {
        pdf = null
    }

    // Publishes the order's link under the link lock and returns its URL. A null URL makes
    // `checkNotNull` throw.
    suspend fun publishClientLink(orderId: String): String = linkLock.withLock {
        val file = storage.read()
        val order = file.book.order(orderId) ?: throw StudioWriteException()
        checkNotNull(publishClientLinkLocked(order, file))
    }

    // ---- StudioWorkspaceState.14.kt ----
    private suspend fun publishClientLinkLocked(
        order: StudioOrder,
        snapshot: StudioBookFile,
        automatic: Boolean = false,
    ): String? {
        // Links need server storage; other modes fail with status 403.
        if (storageMode != "server") throw StudioLinkFailure(403)
        val existing = linkRecords[order.id.lowercase()]
        // A link still waiting for its revocation cannot be republished; the call fails with 409.
        if (existing?.pendingRevocation == true) {
            throw StudioLinkFailure(409, "pending_revocation")
        }
        val publication = snapshotFor(order, snapshot)
        // Automatic republishing only updates an existing record whose fingerprint changed. An
        // order with no record returns null, so nothing is created automatically.
        if (automatic && existing?.needsRefresh(publication.fingerprint) != true) return null
        val record = api.publish(order.id, publication)
        // `rememberLink` returns the whole updated map, which replaces `linkRecords`.
        linkRecords = storage.rememberLink(order.id, record)
        checkLinkFreshness()
        return record.url
    }

    // The link is marked for revocation before the server call. If that call fails, the mark stays
    // for `retryLinkRevocations`, and `getOrThrow` rethrows the failure to the caller.
    suspend fun revokeClientLink(orderId: String) {
        // Runs in the state's own scope so the revocation completes even if the caller is cancelled.
        scope.async {
            runCatching {
                linkLock.withLock {
                    linkRecords = storage.markLinkForRevocation(orderId)
                    checkLinkFreshness()
                    finishLinkRevocation(orderId)
                }
            }
        }.await().getOrThrow()
    }

    // The link record is cleared only after the server accepted the revocation.
    private suspend fun finishLinkRevocation(orderId: String) {
        api.revoke(orderId)
        linkRecords = storage.rememberLink(orderId, null)
        checkLinkFreshness()
    }

    // ---- StudioWorkspaceState.15.kt ----

    suspend fun retryLinkRevocations() {
        // Iterates the map read at the start. Each entry is checked again under the lock, since
        // another call may already have finished it.
        for ((orderID, record) in linkRecords) {
            if (!record.pendingRevocation) continue
            try {
                linkLock.withLock {
                    val latest = linkRecords[orderID]
                    if (latest?.pendingRevocation == true) finishLinkRevocation(orderID)
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The revocation stays pending and is retried on the next call.
            }
        }
    }

    // The fingerprint comes from the snapshot of the order, book, raw data, localized order
    // number, tier and inspection signature state.
    private fun snapshotFor(order: StudioOrder, current: StudioBookFile): StudioOrderLinkSnapshot {
        val inspection = current.book.inspection(order.id)
        return studioOwnerOrderSnapshot(
            order,
            current.book,
            current.raw,
            context.orderNumber(order),
            studioTier,
            inspection?.let { inspectionSignatureState(current.book, it) },
        )
    }

    /** Marks the links whose published snapshot no longer matches the current book. */
    private fun checkLinkFreshness() {
        // With no book loaded, `linkOutOfDate` keeps its previous value.
        val current = current ?: return
        // Records for orders missing from the book never count as out of date.
        linkOutOfDate = linkRecords.any { (orderID, record) ->
            val order = current.book.order(orderID) ?: return@any false
            record.needsRefresh(snapshotFor(order, current).fingerprint)
        }
    }

    fun refreshOrderLinks() = scheduleLinkRefresh()

    // Only one republish job runs at a time. A call made while a job is active only updates
    // `linkOutOfDate`, and links changed after that job's reads wait for the next call.
    private fun scheduleLinkRefresh() {
        checkLinkFreshness()
        if (!linkOutOfDate || storageMode != "server") return
        if (linkRefresh?.isActive == true) return
        linkRefresh = scope.launch {
            // The keys are copied first, since the map is reassigned while the job runs.
            linkRecords.keys.toList().forEach { orderID ->
                // Automatic republishing is best effort: a failed link is left for the next refresh.
                try {
                    linkLock.withLock {
                        // Each order is checked again under the lock: removed or
                        // pending-revocation records are skipped, and the book is read fresh.
                        val record = linkRecords[orderID] ?: return@withLock
                        if (record.pendingRevocation) return@withLock
                        val latest = storage.read()
                        val order = latest.book.order(orderID) ?: return@withLock
                        publishClientLinkLocked(order, latest, automatic = true)
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                }
            }
        }
    }

    // Maps signing and link failures to messages. Link failure codes are checked before the HTTP
    // status; an unknown code with status 401 asks the user to log in again.
    internal fun remoteSignError(error: Exception): Int = when (error) {
        is StudioSignEditChanged -> R.string.sw_remote_sign_edition_changed
        is StudioSignAlreadySigned -> R.string.sw_remote_sign_already_signed
        is StudioLinkFailure -> when (error.code) {
            "max_required" -> R.string.sw_remote_sign_max
            "server_storage_required" -> R.string.sw_remote_sign_storage
            "order_link_required" -> R.string.sw_remote_sign_offline
            "order_not_synced" -> R.string.sw_remote_sign_not_synced
            "sign_request_closed", "sign_request_expired", "sign_request_not_found" ->
                R.string.sw_remote_sign_closed
            "already_signed" -> R.string.sw_remote_sign_already_signed
            "document_changed" -> R.string.sw_remote_sign_edition_changed
            "rate_limited" -> R.string.sw_remote_sign_rate
            "document_too_large" -> R.string.sw_remote_sign_size
            "invalid_document" -> R.string.sw_remote_sign_pdf_error
            else -> when (error.status) {
                401 -> R.string.sw_link_relogin
                else -> R.string.sw_remote_sign_unavailable
            }
        }
        is StudioSignFailure -> when (error.code) {
            "document_too_large" -> R.string.sw_remote_sign_size
            "invalid_document" -> R.string.sw_remote_sign_pdf_error
            "not_saved" -> R.string.sw_remote_sign_not_saved
            "server_storage_required" -> R.string.sw_remote_sign_storage
            "sync_failed" -> R.string.sw_remote_sign_offline
            "company_incomplete" -> R.string.sw_fill_company
            else -> R.string.sw_remote_sign_unavailable
        }
        is ApiFailure -> when (error.status) {
            401 -> R.string.sw_link_relogin
            else -> R.string.sw_remote_sign_offline
        }
        is IOException -> R.string.sw_remote_sign_offline
        else -> R.string.sw_remote_sign_unavailable
    }

    // Clears the shown message together with the failed stage marker, so a retry prompt disappears
    // with its notice.
    fun dismissNotice() {
        notice = null
        failedStageOrderId = null
    }

    // Single runner for user actions. It drops the call while busy, clears old notices, runs
    // `action` and then `onSuccess` in the scope, and maps failures to a notice.
    private fun execute(
        error: Int,
        reportRemoteSignError: Boolean = false,
        retryStageOrderId: String? = null,
        onSuccess: () -> Unit = {},
        action: suspend () -> Unit,
    ) {
        // Calls are not queued: a second tap during a save is ignored, and its callbacks never
        // run.
        if (busy) return
        busy = true
        dismissNotice()
        scope.launch {
            try {
                action()
                // `onSuccess` runs only when the action returned without throwing; it is never
                // called after a failure.
                onSuccess()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // For remote signing, the message comes from the error. A retry stage is marked
                // only for failures other than a 401 or an edition or already-signed result.
                if (reportRemoteSignError) {
                    val sessionExpired = (failure as? ApiFailure)?.status == 401 || (failure as? StudioLinkFailure)?.status == 401
                    notice = remoteSignError(failure)
                    if (retryStageOrderId != null &&
                        !sessionExpired &&
                        (failure !is StudioSignEditChanged && failure !is StudioSignAlreadySigned)
                    ) {
                        failedStageOrderId = retryStageOrderId
                    }
                } else {
                    // Any other failure shows the caller's fixed message and marks the stage for
                    // retry when one was given.
                    notice = error
                    failedStageOrderId = retryStageOrderId
                }
            } finally {
                // Runs on every exit, cancellation included, so one failure cannot leave the state
                // stuck as busy.
                busy = false
            }
        }
    }
}
