package ru.rennono.inucar.feature.studiowork

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords

/**
 * Every store, layout and cache here is keyed by accountID, so one instance serves a single
 * account.
 */
class StudioWorkspaceState(
    private val context: Context,
    accountID: String,
    records: LocalRecords,
    private val scope: CoroutineScope,
    private val syncStudio: suspend () -> Boolean,
    refreshAfter401: suspend (String) -> String = { "" },
    // Guards against an async result landing after the studio session changed.
    private val isOwnerCurrent: () -> Boolean = { true },
    val accessToken: suspend () -> String,
) {
    private var companyDebounce: Job? = null
    private var linkRefresh: Job? = null

    val storage = StudioBookStore(
        context.filesDir,
        accountID,
        records,
        context.cacheDir,
    )
    val homeLayout = StudioHomeLayout(context, accountID)
    private val api = StudioOrderLinks(accessToken, refreshAfter401 = refreshAfter401)
    // Unconfirmed signatures go under a directory named from the first 16 characters of
    // accountID.sha256Hex(), so each account keeps a separate store.
    private val signing = StudioRemoteSignApi(
        accessToken = accessToken,
        store = File(
            context.filesDir,
            "Studio/${accountID.sha256Hex().take(16)}/unconfirmed-signatures",
        ),
        refreshAfter401 = refreshAfter401,
    )
    private val funnelApi = StudioFunnelInboxApi(
        accessToken = accessToken,
        refreshAfter401 = refreshAfter401,
        isOwnerCurrent = isOwnerCurrent,
    )
    private val funnelCache = StudioFunnelInboxCache(context.filesDir, accountID)
    var funnelInbox by mutableStateOf<StudioFunnelInbox?>(null)
        private set
    private val requests = mutableStateMapOf<String, StudioRemoteSignRequest>()
    private val signedDocumentErrors = mutableStateMapOf<String, Int>()
    private val refreshingSignatures = mutableStateMapOf<String, Boolean>()
    var remoteSignAvailable by mutableStateOf(false)
    // Mutex is not reentrant; code already holding it must not lock it again.
    private val signingPoll = Mutex()
    var current by mutableStateOf<StudioBookFile?>(null)
        private set
    var notice by mutableStateOf<Int?>(null)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var failedStageOrderId by mutableStateOf<String?>(null)
        internal set
    var linkRecords by mutableStateOf<Map<String, StudioOrderLinkRecord>>(emptyMap())
        private set
    var linkOutOfDate by mutableStateOf(false)
        private set
    private val linkLock = Mutex()
    var companyDraft by mutableStateOf<StudioCompany?>(null)
        private set
    var companyLogoNotice by mutableStateOf<Int?>(null)
        private set
    var pdf by mutableStateOf<File?>(null)
        private set
    var studioTier by mutableStateOf<String?>(null)
    var documentsAvailable by mutableStateOf(false)
    var storageMode by mutableStateOf<String?>(null)

    // Null until load() succeeds; editable then treats the missing book as a newer format, so
    // nothing is editable.
    val book: StudioBook?
        get() = current?.book

    // Books written in a newer format than 1 are read-only here.
    val editable: Boolean
        get() = (book?.formatVersion ?: Int.MAX_VALUE) <= 1

    // Both reads finish before any state is assigned, so if storage.read() or readLinks() throws,
    // current and linkRecords keep their earlier values. checkLinkFreshness runs last so it sees
    // the newly loaded links and book.
    fun load() {
        execute(R.string.sw_book_error) {
            val book = storage.read()
            val links = storage.readLinks()
            linkRecords = links
            current = book
            checkLinkFreshness()
        }
    }
}
