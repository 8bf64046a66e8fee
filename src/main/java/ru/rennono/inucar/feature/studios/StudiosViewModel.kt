/*
 * Holds the Studios tab state as StateFlows that the screens collect, and exposes the methods they
 * call back into. Directory search and studio detail each run in a single job that a new request
 * cancels, so older results cannot overwrite newer ones. Navigation is two layers, a page above a
 * selected studio, and back() clears them in that order. Trial-form sends go through a
 * coordinator, whose updates are collected for the whole lifetime and applied only when they
 * belong to the current session.
 */
package ru.rennono.inucar.feature.studios

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State of the Studios tab: the directory search (name, city, nearby) with its cached snapshot,
 * the open studio, the information pages, blocked studios and the trial lead form.
 */
class StudiosViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    /**
     * Logos and directory snapshots are cached in separate folders under the app cache.
     */
    val api = StudiosApi(logoCache = StudiosSnapshotStore(File(app.cacheDir, "studios-logos")))
    private val repository = StudiosRepository(api, StudiosSnapshotStore(File(app.cacheDir, "studios-snapshots")))
    private val blocklist = StudioDirectoryBlocklist.get(app)
    private val trials = StudioTrialCoordinator.get(app)

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _city = MutableStateFlow("")
    val city: StateFlow<String> = _city.asStateFlow()
    private val _directory = MutableStateFlow<StudiosLoad<List<PublicStudio>>>(StudiosLoad.Loading)
    val directory: StateFlow<StudiosLoad<List<PublicStudio>>> = _directory.asStateFlow()
    private val _nearby = MutableStateFlow(NearbyState.Off)
    val nearby: StateFlow<NearbyState> = _nearby.asStateFlow()
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    val blocked: StateFlow<Set<String>> = blocklist.blocked
    private val _detail = MutableStateFlow<StudiosLoad<PublicStudio?>>(StudiosLoad.Loading)
    val detail: StateFlow<StudiosLoad<PublicStudio?>> = _detail.asStateFlow()
    private val _preview = MutableStateFlow<PublicStudio?>(null)
    val preview: StateFlow<PublicStudio?> = _preview.asStateFlow()
    private val _selected = MutableStateFlow<String?>(null)
    val selected: StateFlow<String?> = _selected.asStateFlow()
    private val _page = MutableStateFlow<StudioPage?>(null)
    val page: StateFlow<StudioPage?> = _page.asStateFlow()
    /**
     * The tariff is kept as an enum name, which StudiosTab turns back with valueOf.
     */
    private val _tariff = MutableStateFlow(StudioTariff.Standard.name)
    val tariff: StateFlow<String> = _tariff.asStateFlow()
    private val _trial = MutableStateFlow(StudioTrialState())
    val trial: StateFlow<StudioTrialState> = _trial.asStateFlow()
    private val _record = MutableStateFlow<StudioTrialRecord?>(null)
    val record: StateFlow<StudioTrialRecord?> = _record.asStateFlow()

    /**
     * Set only by toggleNearby, already rounded. It is null whenever nearby is off, so searches
     * then carry no position.
     */
    private var coordinate: StudioCoordinate? = null
    private var searchJob: Job? = null
    private var detailJob: Job? = null

    init {
        // The stored blocklist is read once at start.
        viewModelScope.launch { blocklist.read() }
        viewModelScope.launch {
            trials.updates.collect { update ->
                val state = _trial.value
                // Updates for another session are dropped, compared by identity, so a send from
                // before a rebind never alters the new form.
                if (update == null || update.session !== state.session) return@collect
                // A null accepted record keeps the one already shown.
                _trial.value = state.copy(
                    sending = update.sending,
                    pending = update.pending,
                    failure = update.failure,
                    record = update.accepted ?: state.record,
                )
                // An accepted lead becomes the stored record and opens its status page.
                update.accepted?.let {
                    _record.value = it
                    _page.value = StudioPage.TrialStatus
                }
            }
        }
        // The directory starts loading as soon as the model exists.
        search()
    }

    /**
     * Changing the filters does not search; the UI must call search or onSearch.
     */
    fun setQuery(value: String) { _query.value = value }
    fun setCity(value: String) { _city.value = value }

    /** Runs the search with the current filters; a cached snapshot shows first when there is one. */
    fun search() {
        searchJob?.cancel()
        // Each emission replaces the directory, so a cached snapshot shows first and is then
        // replaced by fresher results.
        searchJob = viewModelScope.launch {
            repository.search(StudioSearchRequest.fromInput(_query.value, _city.value, coordinate))
                .collect { _directory.value = it }
            // This is reached only when the flow completes. A search cancelled by a newer one
            // skips it, and the newer job clears the flag instead.
            _refreshing.value = false
        }
    }

    fun refresh() {
        _refreshing.value = true
        search()
    }

    /**
     * Nearby on/off. Turning it on needs coarse location: without the permission the state asks
     * for it, without a known position it reports Unavailable; then the search runs again.
     */
    fun toggleNearby(granted: Boolean = hasLocationPermission()) {
        if (_nearby.value == NearbyState.On) {
            _nearby.value = NearbyState.Off
            coordinate = null
            search()
            return
        }
        if (!granted) {
            // Without permission the state alternates. Off or Denied go to Permission; Permission
            // goes to Denied.
            _nearby.value = if (_nearby.value == NearbyState.Permission) NearbyState.Denied else NearbyState.Permission
            return
        }
        // Locating is replaced within this same call, once the last known location has been read.
        _nearby.value = NearbyState.Locating
        // The network provider is tried first, then the passive one. Any exception, or a missing
        // manager, ends in Unavailable.
        val location = runCatching {
            val manager = app.getSystemService(LocationManager::class.java)
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .firstNotNullOfOrNull { manager?.getLastKnownLocation(it) }
        }.getOrNull()
        if (location == null) {
            _nearby.value = NearbyState.Unavailable
            return
        }
        coordinate = StudioCoordinate.rounded(location.latitude, location.longitude)
        _nearby.value = NearbyState.On
        search()
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Opens a studio's page: the directory card shows at once, the full card follows. */
    fun openStudio(id: String) {
        _selected.value = id
        // The preview comes from the loaded list. It is null while the directory is not Ready or
        // does not hold that id.
        _preview.value = (_directory.value as? StudiosLoad.Ready)?.value?.firstOrNull { it.publicId == id }
        loadStudio(id)
    }

    fun retryStudio() {
        _selected.value?.let(::loadStudio)
    }

    private fun loadStudio(id: String) {
        // The previous load is cancelled and the state reset, so one studio's card never shows
        // under another's id.
        detailJob?.cancel()
        _detail.value = StudiosLoad.Loading
        detailJob = viewModelScope.launch {
            repository.detail(id).collect { _detail.value = it }
        }
    }

    fun blockStudio(id: String) {
        viewModelScope.launch { blocklist.change { it + id } }
        // The open studio closes at once, while the blocklist change runs in a coroutine.
        if (_selected.value == id) _selected.value = null
    }

    fun unblockAll() {
        viewModelScope.launch { blocklist.change { emptySet() } }
    }

    fun openPage(page: StudioPage) { _page.value = page }

    fun selectTariff(tariff: StudioTariff) { _tariff.value = tariff.name }
    fun chooseTariff(tariff: StudioTariff) = selectTariff(tariff)

    /** A tariff's "request" button: the trial form with that tariff picked. */
    fun openTariffDetail(tariff: StudioTariff) = openTrial(tariff)

    fun openTrial(tariff: StudioTariff) {
        selectTariff(tariff)
        // A null field keeps existing errors while the tariff is set.
        updateTrialDraft(null) { it.copy(tariff = tariff) }
        _page.value = StudioPage.TrialForm
    }

    /** The join card: the status page once a lead was sent, otherwise the tariffs. */
    fun onJoin(page: StudioPage) { _page.value = page }

    /** Binds the trial form to the signed-in account (or none) and loads its stored status. */
    fun ensureTrial(accountId: String?) {
        val current = _trial.value
        // Nothing changes when the session is already bound to this account, including null to
        // null.
        if (current.session != null && current.session.accountId == accountId) return
        val session = trials.bind(accountId)
        _trial.value = current.rebind(session, accountId.orEmpty()).copy(ready = true)
        viewModelScope.launch {
            // A failed journal read leaves no record. The record is loaded after the session is
            // bound and ready.
            val record = runCatching { trials.journal().recordFor(accountId) }.getOrNull()
            _record.value = record
            _trial.value = _trial.value.copy(record = record)
        }
    }

    fun updateTrialDraft(field: TrialField?, transform: (StudioTrialDraft) -> StudioTrialDraft) {
        val state = _trial.value
        val draft = transform(state.draft)
        _trial.value = state.copy(
            draft = draft,
            errors = if (field == null) state.errors else state.errors - field,
        )
    }

    fun suggestEmail(email: String?) {
        // The account email fills the draft only when the draft's own email is blank.
        if (email.isNullOrBlank() || _trial.value.draft.email.isNotBlank()) return
        updateTrialDraft(null) { it.copy(email = email) }
    }

    fun hasTrialDraft(): Boolean = _trial.value.draft != StudioTrialDraft() && _page.value == StudioPage.TrialForm

    /** Checks the draft; a valid one is handed to the trial coordinator, which sends and retries it. */
    fun submitTrial() {
        val state = _trial.value
        val session = state.session ?: return
        // Validation errors are shown and nothing is sent. A null payload also stops silently.
        val errors = state.draft.validate()
        if (errors.isNotEmpty()) {
            _trial.value = state.copy(errors = errors)
            return
        }
        val payload = state.draft.payload("") ?: return
        _trial.value = state.copy(sending = true, failure = null)
        // Progress and results arrive through the updates collected in init.
        viewModelScope.launch { trials.submit(session, payload) }
    }

    fun cancelTrialSending() {
        // Only the local flag changes; the coordinator is not told.
        _trial.value = _trial.value.copy(sending = false)
    }

    /** Back inside the tab: closes the page, then the studio. False when already at the root. */
    fun back(): Boolean = when {
        _page.value != null -> { _page.value = null; true }
        _selected.value != null -> { _selected.value = null; true }
        else -> false
    }

    fun popToRoot() {
        _page.value = null
        _selected.value = null
    }

    /** The shell's tab route: pop to the directory, or report unsaved work (a filled trial form). */
    fun onTabRoute(popToRoot: Boolean): Boolean {
        if (popToRoot) popToRoot()
        return hasTrialDraft()
    }

    override fun onCleared() {
        // The session is released so the coordinator stops holding it for this model.
        _trial.value.session?.let(trials::unbind)
    }
}
