/*
 * The whole Try-on tab: TryOnTab holds the tab's state (photo name, recognition job and report,
 * the current look as saveable JSON, page, exterior flag, result viewer) and binds a TryOnFlow
 * through a view-model host. Each composition picks exactly one page: the wheel editor, the
 * interior, projects, history, an open result, or the exterior configurator. Look changes go
 * through chooseLook, which stores the JSON, notifies the flow and saves the draft under a mutex
 * on the binding's scope. restoreProject resets the photo and recognition state before calling
 * chooseLook. back closes an open result first, then returns a page home, then runs the caller's
 * exit; the rest of the file holds cards, chips, menus and small click-action classes.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.tryon.interior.FileInteriorReceipts
import ru.rennono.inucar.feature.tryon.interior.InteriorLook
import ru.rennono.inucar.feature.tryon.interior.InteriorLookStore
import ru.rennono.inucar.feature.tryon.interior.InteriorTuningRoute
import ru.rennono.inucar.feature.tryon.interior.SteeringWheelConfig
import ru.rennono.inucar.feature.tryon.interior.SteeringWheelScreen
import ru.rennono.inucar.feature.tryon.interior.loadInteriorLook
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarCardSkeleton
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.shell.TabRouteController

/** Pages of the try-on tab; [Home] is the exterior configurator. */
enum class TryOnPage { Home, Projects, History, Interior, Wheel }

/**
 * The Try-on tab: the exterior configurator with photo and vehicle recognition, the render with
 * wallet and allowance, the result with before/after, save, export and share, the cloud garage
 * history, saved projects and the interior tuning.
 */
@Composable
internal fun TryOnTab(
    modifier: Modifier,
    onGetToken: suspend () -> String?,
    onOpenSignIn: () -> Unit,
    onOpenResult: TryOnResultRoute?,
    onConsumeResult: () -> Unit,
    studioEntry: TryOnStudioEntry?,
    getPriceQuote: TryOnStudioQuoteGateway?,
    onRefreshToken: suspend (String, String) -> String?,
    handle: SessionHandle?,
    initialResultId: UUID?,
    onVehicleCommitted: (TryOnVehicleFields?) -> Unit,
    onRegisterTab: ((TabRouteController) -> () -> Unit)?,
    onRequestNoticeAccess: () -> Unit,
    onBack: (() -> Unit)?,
    initialLookId: String?,
    initialVehicleId: String?,
    recognition: ManagedVehicleRecognition,
    offlineMode: Boolean,
    onOpenAccount: () -> Unit,
    openCloudGarage: Boolean,
    onOpenCloudGarage: () -> Unit,
    showsStudioControls: Boolean,
) {
    val context = LocalContext.current
    // The application context keys the stores, the catalog load and the file paths below.
    val app = context.applicationContext
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val local = LocalAccountRecords.current
    // The tab counts as offline when the default network lacks validated internet or when the
    // caller forces offline mode.
    val offline = rememberTryOnOffline() || offlineMode
    val home = TryOnPage.Home
    // The page survives configuration changes. An entry that asks for the cloud garage starts on
    // History instead of the configurator.
    val page = rememberSaveable { mutableStateOf(if (openCloudGarage) TryOnPage.History else home) }
    // True shows the exterior pages. False shows the interior page until something sets it back.
    val exterior = rememberSaveable { mutableStateOf(true) }
    // The binding is rebuilt only when the host, the local records or the session handle change,
    // so its flow keeps running across ordinary recompositions.
    val host: TryOnFlowHost = viewModel()
    val binding = remember(host, local, handle) {
        host.bind(app, local, onGetToken, tryOnOperationStore(app), onRefreshToken, handle)
    }
    // These two callbacks are reassigned on every composition because the remember above does not
    // key on them; the binding always calls the latest lambdas.
    binding.token = onGetToken
    binding.refreshAfterUnauthorized = onRefreshToken
    val flow = binding.flow
    // connect runs once for each new binding.
    LaunchedEffect(binding) { flow.connect() }
    val drafts = remember(app) { TryOnDraftStore(File(app.cacheDir, "tryon")) }
    val draftOwner = handle?.accountId
    // Serialises the draft saves that chooseLook launches, so two quick look changes cannot
    // interleave their writes.
    val draftWrite = remember { Mutex() }
    val draftError = remember { mutableStateOf(false) }
    // The look lives as a JSON string so rememberSaveable can keep it. A missing or undecodable
    // string yields an empty TryOnLook().
    val lookJson = rememberSaveable { mutableStateOf<String?>(null) }
    val look = lookJson.value?.let { runCatching { tryOnJson.decodeFromString(TryOnLook.serializer(), it) }.getOrNull() } ?: TryOnLook()
    // The stored draft is loaded only while no look is held yet, so a look restored from saved
    // state wins over the draft. An owner change with a look already held loads nothing.
    LaunchedEffect(draftOwner) {
        if (lookJson.value == null) {
            withContext(Dispatchers.IO) { drafts.load(draftOwner) }?.let {
                lookJson.value = tryOnJson.encodeToString(TryOnLook.serializer(), it)
            }
        }
    }
    // The catalog loads in up to three steps: the bundled catalogs, then a cached film revision,
    // then a revision fetched through flow.api. A null value means loading. Only a failure of the
    // first step shows the error state; later failures keep the value already shown.
    val catalogState = produceState<Result<TryOnCatalog>?>(null, app) {
        val loaded = withContext(Dispatchers.IO) { loadForTryOn { loadTryOnCatalogs(app) } }
        value = loaded.map { it.first }
        // Without the first step's pair, there are no files to build the film catalog from, so the
        // producer stops.
        val (bundled, files) = loaded.getOrNull() ?: return@produceState
        // The films of the cached revision show at once; the revision tryon.example serves replaces them.
        val (films, cached) = withContext(Dispatchers.IO) { loadForTryOn { buildTryOnCatalogs(app, files).first.let { it to it.cachedFilmRevision() } } }.getOrNull() ?: return@produceState
        // A cached revision swaps only the films into the bundled catalog.
        cached?.let { value = Result.success(bundled.withFilms(it.films)) }
        // The fetched update is applied the same way; a failed fetch leaves the cached or bundled
        // films in place.
        loadForTryOn { films.updateFilmCatalog(cached, flow.api) }.getOrNull()?.let { value = Result.success(bundled.withFilms(it.films)) }
    }
    val catalog = catalogState.value?.getOrNull()
    // Photo and recognition.
    val photoName = rememberSaveable { mutableStateOf<String?>(null) }
    // A string resource id for the photo error, or null when there is none.
    val photoError = remember { mutableStateOf<Int?>(null) }
    // The Job of the running recognition effect, kept so that a new photo or a restored project
    // can cancel it.
    val recognitionTask = remember { mutableStateOf<Job?>(null) }
    val recognitionInput = remember { mutableStateOf<Pair<String, TryOnVehicleSource>?>(null) }
    val recognitionReport = remember { mutableStateOf<TryOnVehicleReport?>(null) }
    val confirmedVehicle = remember { mutableStateOf<TryOnVehicleFields?>(null) }
    // Starts from the entry's vehicle id and is cleared when the user picks a new photo.
    val photoVehicleId = rememberSaveable { mutableStateOf(initialVehicleId) }
    val previewName = remember { mutableStateOf<String?>(null) }
    val previewSourceKey = remember { mutableStateOf<String?>(null) }
    // The photo counts only while its draft file exists as a regular file; a name whose file has
    // gone gives null and hides the photo-dependent sections.
    val photoFile = photoName.value?.let { TryOnPhotos.draft(app, it) }?.takeIf(File::isFile)
    // A null uri means the picker closed without a choice, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Normalising and caching run on IO. A failure becomes a Result, and cancellation of
            // the scope still propagates.
            val name = withContext(Dispatchers.IO) {
                loadForTryOn { TryOnPhotos.cache(app, TryOnPhotos.normalize(app, uri)) }
            }
            // On success, the running recognition is cancelled before the new photo is set, and
            // every vehicle field from the previous photo is cleared, so no old report can land on
            // the new photo.
            name.onSuccess { cached ->
                recognitionTask.value?.cancel()
                photoName.value = cached
                photoVehicleId.value = null
                confirmedVehicle.value = null
                recognitionReport.value = null
                // Setting the input is what triggers the recognition effect below. Library marks a
                // photo picked by the user.
                recognitionInput.value = cached to TryOnVehicleSource.Library
                flow.formChanged()
            }.onFailure { photoError.value = R.string.tryon_photo_open_error }
        }
    }
    // Recognition runs once per chosen photo.
    val input = recognitionInput.value
    // Keyed on the name and source pair, so each new photo relaunches the effect and cancels the
    // previous run.
    LaunchedEffect(input) {
        val (name, source) = input ?: return@LaunchedEffect
        // The effect stores its own Job so that code outside it can cancel recognition.
        recognitionTask.value = coroutineContext[Job]
        // The first lambda lets recognition ask whether this photo is still the chosen one. The
        // bytes are read lazily on IO, and a missing file gives null.
        val report = recognition.recognize(source, { recognitionInput.value?.first == name }) {
            withContext(Dispatchers.IO) { TryOnPhotos.draft(app, name)?.takeIf(File::isFile)?.readBytes() }
        }
        // A report for a photo that has since been replaced is dropped.
        if (recognitionInput.value?.first == name) recognitionReport.value = report
    }
    // Projects exist only when account records do; otherwise the Projects page shows its empty
    // state.
    val projects = remember(local) { local?.let(::TryOnProjects) }
    val reviews = remember(app) { TryOnReviewStore(app) }
    val reviewEligibleJob = remember { mutableStateOf("") }
    // The review request carries the app version, or an empty string when the version cannot be
    // read.
    val reviewRequest = remember { TryOnReviewRequest(appVersion(app)) { } }
    val viewer = remember { TryOnViewerSelection() }
    // Without a caller back action, exit does nothing.
    val exit = onBack ?: {}
    // The lambda decodes lookJson at call time instead of using the captured look, because the
    // remembered lambda would otherwise compare against a stale look.
    val onLook = remember(flow, local, binding, drafts, draftOwner) {
        { selected: TryOnLook ->
            val current = lookJson.value?.let { runCatching { tryOnJson.decodeFromString(TryOnLook.serializer(), it) }.getOrNull() }
            chooseLook(current, flow, local, false, binding, lookJson, draftWrite, drafts, draftOwner, draftError, selected)
        }
    }
    // A deep link or notice opens its result once.
    LaunchedEffect(onOpenResult, flow.owner) {
        val route = onOpenResult ?: return@LaunchedEffect
        // The route is consumed only when the viewer accepts it. Otherwise it stays, and the
        // effect tries again when flow.owner changes, for example after sign-in.
        if (viewer.openExternal(route, flow.owner)) {
            page.value = home
            onConsumeResult()
        }
    }
    // A finished render opens its result and becomes eligible for the review prompt.
    val result = flow.result
    // Keyed on the job id, so each finished result opens once even though flow.result is read on
    // every composition.
    LaunchedEffect(result?.jobId) {
        val ready = result ?: return@LaunchedEffect
        viewer.open(ready)
        // back compares the closed result with this id to decide on the review prompt.
        reviewEligibleJob.value = ready.jobId
        // The success is recorded on IO, since the review store's consume call depends on it.
        withContext(Dispatchers.IO) { reviews.recordSuccess() }
    }
    // A studio entry hands the finished renders to the studio's book.
    LaunchedEffect(studioEntry, result?.jobId) {
        val entry = studioEntry ?: return@LaunchedEffect
        // Delivery reruns for every new job id while a studio entry is present; its failures are
        // ignored.
        loadForTryOn { deliverTryOnStudioResults(entry, tryOnOperationStore(app), flow.api) }
    }
    // Saved look or project named by the entry.
    LaunchedEffect(initialLookId, projects) {
        // Resuming needs an id, a projects store and account records; without any of them, or when
        // resumeDraft fails, nothing changes.
        val id = initialLookId ?: return@LaunchedEffect
        val store = projects ?: return@LaunchedEffect
        val resumed = loadForTryOn { store.resumeDraft(id) }.getOrNull() ?: return@LaunchedEffect
        // The look passed here is the one held when the effect started; chooseLook compares it
        // with the project's selection.
        restoreProject(
            flow, home, app, recognitionTask, photoName, recognitionInput, recognitionReport, confirmedVehicle,
            photoVehicleId, look, local ?: return@LaunchedEffect, false, binding, lookJson, draftWrite, drafts,
            draftOwner, draftError, previewName, previewSourceKey, exterior, page, store, resumed.first, resumed.second,
        )
    }
    val unsaved = remember { mutableStateOf(false) }
    // The chosen look is kept as the draft, so only a running render holds the tab.
    unsaved.value = flow.waiting
    val languageRisk = remember { mutableStateOf(false) }
    languageRisk.value = flow.waiting
    // rememberUpdatedState lets the registered controller call the newest lambda without
    // registering again.
    val backToRoot = rememberUpdatedState { viewer.close(); page.value = home; exterior.value = true }
    // Registration is redone only when onRegisterTab changes; the undo it returns runs on dispose.
    DisposableEffect(onRegisterTab) {
        // Registration returns its own undo, run when the tab leaves the composition.
        val unregister = onRegisterTab?.invoke(TryOnTabRouteController(unsaved, languageRisk, backToRoot))
        onDispose { unregister?.invoke() }
    }
    // The system back is taken only when there is something to close or the caller provided its
    // own back.
    val backEnabled = viewer.reference != null || page.value != home || !exterior.value || onBack != null
    BackHandler(enabled = backEnabled) {
        // Order matters: the interior is left before any result or page is considered. A studio
        // entry goes through closeInterior, which may leave the tab.
        when {
            !exterior.value && studioEntry != null -> closeInterior(studioEntry, exit, exterior)
            !exterior.value -> exterior.value = true
            else -> back(viewer, openCloudGarage, exit, home, reviewRequest, scope, page, reviewEligibleJob, reviews)
        }
    }
    // A debuggable build with the lab open (developer mode or the launch extras) shows the lab's photo preview first.
    val labPreview = rememberTryOnCatalogPreview()
    // Saveable, so a preview the user has closed stays closed across configuration changes.
    val labClosed = rememberSaveable { mutableStateOf(false) }
    // The preview also waits for the catalog, because it lists its films.
    if (labPreview.photo && !labClosed.value && catalog != null) {
        // A returned source replaces the photo name, the chosen film goes through onLook like any
        // other choice, and the preview closes.
        TryOnPhotoPreview(modifier.fillMaxSize(), catalog, photoName.value, labPreview.photoFilmIndex, null, { labClosed.value = true }) { filmId, source, _ ->
            source?.let { photoName.value = it }
            onLook(look.copy(filmId = filmId))
            labClosed.value = true
        }
        // While the preview shows, none of the tab below is composed.
        return
    }
    Box(modifier.fillMaxSize().testTag("tryon-tab")) {
        // Branch order matters: the wheel and the interior come before Projects and History, and
        // an open result shows only on the home page with the exterior showing.
        when {
            // Finishing the wheel opens the interior page, where the edited wheel is used.
            page.value == TryOnPage.Wheel -> TryOnWheelPage(handle, onBack = { page.value = home }, onFinish = { page.value = TryOnPage.Interior })
            // Closing the interior also returns the page home, so the next exterior view is the
            // configurator.
            !exterior.value || page.value == TryOnPage.Interior -> TryOnInteriorPage(studioEntry != null, onOpenAccount, onClose = {
                if (studioEntry != null) closeInterior(studioEntry, exit, exterior) else exterior.value = true
                page.value = home
            })
            page.value == TryOnPage.Projects -> if (projects != null) {
                // Null until the first emission, which shows as loading.
                val records by projects.observe().collectAsState(initial = null)
                // Newest first; a project without a creation time counts as 0 and sorts last.
                val saved = records?.mapNotNull { it.savedTryOnProject() }?.sortedByDescending { it.createdAtMs ?: 0L }
                // checkNotNull(local) holds here, because projects is only built from non-null
                // records.
                TryOnProjectsScreen(
                    modifier = Modifier.fillMaxSize(),
                    projects = saved.orEmpty(),
                    store = projects,
                    catalog = catalog,
                    onBack = { page.value = home },
                    onCreateNewLook = { page.value = home },
                    loading = saved == null,
                    onContinue = { project, bytes ->
                        restoreProject(
                            flow, home, app, recognitionTask, photoName, recognitionInput, recognitionReport,
                            confirmedVehicle, photoVehicleId, look, checkNotNull(local), false, binding, lookJson, draftWrite,
                            drafts, draftOwner, draftError, previewName, previewSourceKey, exterior, page, projects, project, bytes,
                        )
                    },
                )
            } else {
                // Without account records, the Projects page shows only its empty state.
                TryOnScroll(Modifier) {
                    TryOnHeader(R.string.tryon_projects) { page.value = home }
                    InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_projects_empty_title))
                }
            }
            // When the tab was opened as the cloud garage, back from History leaves the tab
            // instead of going home.
            page.value == TryOnPage.History -> TryOnHistoryPage(
                flow = flow,
                owner = flow.owner,
                offline = offline,
                onOpen = { viewer.open(it); page.value = home },
                onBack = { if (openCloudGarage) exit() else page.value = home },
                onOpenSignIn = onOpenSignIn,
            )
            viewer.reference != null -> TryOnResultPage(
                reference = checkNotNull(viewer.reference),
                flow = flow,
                binding = binding,
                catalog = catalog,
                haptics = haptics,
                quotes = getPriceQuote,
                vehicles = listOfNotNull(confirmedVehicle.value?.displayName?.takeIf { it.isNotBlank() }),
                onClose = { back(viewer, openCloudGarage, exit, home, reviewRequest, scope, page, reviewEligibleJob, reviews) },
            )
            else -> TryOnScroll(Modifier.testTag("tryon-configurator")) {
                // History needs a signed-in owner; without one the history button opens sign-in.
                TryOnHomeHeader(
                    onProjects = { page.value = TryOnPage.Projects },
                    onHistory = { if (flow.owner != null) page.value = TryOnPage.History else onOpenSignIn() },
                    onInterior = { exterior.value = false },
                    onWheel = { page.value = TryOnPage.Wheel },
                    onBack = onBack,
                )
                TryOnPhotoSection(
                    photoFile = photoFile,
                    error = photoError.value,
                    onChoose = { choosePhoto(picker, photoError) },
                )
                // The vehicle card shows only with a photo, and it reads as analysing until a
                // report arrives.
                if (photoFile != null) {
                    TryOnVehicleCard(
                        hasPhoto = true,
                        analyzing = recognitionReport.value == null,
                        report = recognitionReport.value,
                        confirmed = confirmedVehicle.value,
                        onConfirm = { fields ->
                            confirmedVehicle.value = fields
                            onVehicleCommitted(fields)
                        },
                    )
                }
                when {
                    // A loaded catalog wins. A failed first load shows the error, and anything
                    // else, loading included, shows skeletons.
                    catalog != null -> TryOnConfigurator(catalog, look, onLook)
                    catalogState.value?.isFailure == true -> InUCarState(InUCarStateKind.Error, stringResource(R.string.tryon_film_full_unavailable))
                    else -> TryOnTabSkeleton(showMode = true)
                }
                // Look details appear only when at least one category has a choice.
                if (look.categoryCount > 0) TryOnLookDetails(catalog, look)
                TryOnRenderCard(
                    flow = flow,
                    look = look,
                    photoFile = photoFile,
                    studioCarId = studioEntry?.car?.id,
                    offline = offline,
                    onOpenSignIn = onOpenSignIn,
                    onRequestNoticeAccess = onRequestNoticeAccess,
                )
                // A project is offered only with a store, an existing photo and a non-empty look.
                if (projects != null && photoFile != null && look.categoryCount > 0) {
                    TryOnSaveProjectButton(projects, photoFile, look, photoVehicleId.value)
                }
            }
        }
    }
}

/** Home page header: title, projects, history and the interior. */
@Composable
private fun TryOnHomeHeader(onProjects: () -> Unit, onHistory: () -> Unit, onInterior: () -> Unit, onWheel: () -> Unit, onBack: (() -> Unit)?) {
    // With a caller back, the title gets a back button; otherwise it is a plain title.
    if (onBack != null) TryOnHeader(R.string.tryon_configurator, onBack) else Text(stringResource(R.string.tryon_configurator), style = InUCarType.title)
    Text(stringResource(R.string.tryon_exterior_intro), style = InUCarType.support, color = InUCarPalette.secondaryText)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        InUCarButton(stringResource(R.string.tryon_projects), onProjects, style = InUCarButtonStyle.Text)
        InUCarButton(stringResource(R.string.tryon_history), onHistory, Modifier.testTag("tryon-open-history"), style = InUCarButtonStyle.Text)
        InUCarButton(stringResource(R.string.tryon_interior), onInterior, Modifier.testTag("tryon-open-interior"), style = InUCarButtonStyle.Text)
        InUCarButton(stringResource(R.string.volna3_interior_wheel), onWheel, Modifier.testTag("tryon-open-wheel"), style = InUCarButtonStyle.Text)
    }
}

/**
 * The chosen photo with a button to replace it, or a hint card with the add button, followed by
 * any photo error.
 */
@Composable
private fun TryOnPhotoSection(photoFile: File?, error: Int?, onChoose: () -> Unit) {
    // Decoded on IO at a 1,200 px longest side and keyed on the file. A decode failure yields
    // null, which falls back to the hint card.
    val bitmap = produceState<Bitmap?>(null, photoFile) {
        value = photoFile?.let { file -> withContext(Dispatchers.IO) { runCatching { TryOnPhotos.preview(file.readBytes(), 1_200) }.getOrNull() } }
    }.value
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(), stringResource(R.string.tryon_photo_description),
            Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(InUCarRadius.card)).background(InUCarPalette.stage),
            contentScale = ContentScale.Fit,
        )
        InUCarButton(stringResource(R.string.tryon_choose_other_photo), onChoose, Modifier.testTag("tryon-choose-photo"), style = InUCarButtonStyle.Secondary)
    } else {
        InUCarCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.tryon_photo_hint), style = InUCarType.support)
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                listOf(R.string.tryon_photo_entire, R.string.tryon_photo_daylight, R.string.tryon_photo_background).forEach {
                    Text(stringResource(it), style = InUCarType.label, color = InUCarPalette.secondaryText)
                }
            }
            InUCarButton(stringResource(R.string.tryon_add_photo), onChoose, Modifier.testTag("tryon-choose-photo"))
        }
    }
    // The error is a string resource id set by the picker code in TryOnTab or by choosePhoto.
    error?.let { Text(stringResource(it), color = InUCarPalette.danger, style = InUCarType.support) }
}

/** Category chips and the options of the chosen category. */
@Composable
private fun TryOnConfigurator(catalog: TryOnCatalog, look: TryOnLook, onLook: (TryOnLook) -> Unit) {
    val haptics = LocalHapticFeedback.current
    // The category survives configuration changes, while the search query and the undo look do
    // not.
    val categoryState = rememberSaveable { mutableStateOf(LookCategory.Film) }
    val query = remember { mutableStateOf("") }
    val undo = remember { mutableStateOf<TryOnLook?>(null) }
    val sampleId = remember { mutableStateOf<String?>(null) }
    // PaintCode gets no chip and is never selected here.
    val categories = LookCategory.entries.filter { it != LookCategory.PaintCode }
    val selectedCategory = categoryState.value
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        categories.forEach { entry ->
            TryOnFilterChip(
                selected = entry == selectedCategory,
                onSelect = remember(entry, haptics) { ChipSelectAction(entry, haptics, categoryState, query) },
                content = { ChipContent(entry, look)() },
                modifier = Modifier.testTag("tryon-configurator-category-${entry.name.lowercase()}"),
            )
        }
    }
    // The undo button shows while an earlier look is held. Using it restores that look and clears
    // it, so undo works once.
    undo.value?.let { previous ->
        InUCarButton(stringResource(R.string.tryon_interior_undo), { onLook(previous); undo.value = null }, style = InUCarButtonStyle.Text)
    }
    when (selectedCategory) {
        LookCategory.Film -> {
            val chosen = LookCategory.Film.selected(look)
            val tiles = remember { mutableStateOf<Collection<String>>(emptyList()) }
            val searchLabel = stringResource(R.string.tryon_film_search)
            OutlinedTextField(
                query.value, { query.value = it }, Modifier.fillMaxWidth().testTag("tryon-film-search"),
                label = { Text(searchLabel) }, singleLine = true, textStyle = InUCarType.body,
            )
            // A debuggable build launched with the vinyl film scope lists the vinyl films after the films.
            val vinyl = rememberTryOnCatalogPreview().vinyl
            // The search index is rebuilt only when the catalog changes.
            val index = remember(catalog) { FilmSearchIndex(catalog.films) }
            // Film matches come first, followed by vinyl matches when the vinyl preview is on.
            val films = index.search(query.value, null) + if (vinyl) searchVinylFilms(catalog.vinyl, query.value, null) else emptyList()
            // An empty result shows the no-matches state, and the grid below is then empty.
            if (films.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_no_matches), message = stringResource(R.string.tryon_change_search))
            val item = TryOnGridItemContent5(films, chosen, onLook, look, sampleId, undo, tiles)
            TryOnGridColumn(films.size) { item(this, it) }
        }
        // A preset reads as selected only when its selection equals the whole current look.
        LookCategory.Presets -> Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            catalog.presets.forEach { preset ->
                CatalogCard(
                    labelRu = preset.labelRu,
                    note = preset.descriptionRu,
                    art = "LookArt/${preset.id}.webp",
                    swatches = emptyList(),
                    selected = preset.selection == look,
                    onClick = PresetSelectAction(onLook, preset, undo, look),
                )
            }
        }
        LookCategory.Tint, LookCategory.Lights -> {
            val options = selectedCategory.options(catalog)
            // Tint options are grouped by tintGroups and light options by lightGroups; each group
            // gets a title and its own grid.
            val groups = if (selectedCategory == LookCategory.Tint) tintGroups(options) else lightGroups(options)
            // Updated on every composition, so option actions read the category at click time and
            // resolve it with valueOf.
            val categoryName = remember { mutableStateOf(selectedCategory.name) }
            categoryName.value = selectedCategory.name
            groups.forEach { group ->
                OpticalGroupTitle(group)
                val item = TryOnGridItemContent8(group.items, selectedCategory == LookCategory.Tint, selectedCategory.selected(look), onLook, categoryName, look, options, undo)
                TryOnGridColumn(group.items.size) { item(this, it) }
            }
        }
        else -> {
            val options = selectedCategory.options(catalog)
            val categoryName = remember { mutableStateOf(selectedCategory.name) }
            categoryName.value = selectedCategory.name
            // An empty category shows the empty state above an empty grid.
            if (options.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_category_empty))
            val item = TryOnGridItemContent14(options, selectedCategory.selected(look), onLook, categoryName, look, options, undo)
            TryOnGridColumn(options.size) { item(this, it) }
        }
    }
}

/** A plain column standing in for a lazy grid inside the scrolling page. */
@Composable
private fun TryOnGridColumn(count: Int, content: @Composable androidx.compose.foundation.lazy.grid.LazyGridItemScope.(Int) -> Unit) {
    // A two-column lazy grid inside the vertically scrolling page. The 2,000 dp cap bounds the
    // grid's height, since the scrolling parent gives it no height limit.
    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
        columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(2),
        modifier = Modifier.fillMaxWidth().heightIn(max = 2_000.dp),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        userScrollEnabled = true,
    ) {
        items(count) { index -> content(index) }
    }
}

/** Wallet, allowance, the render button and the progress of the pending render. */
@Composable
private fun TryOnRenderCard(
    flow: TryOnFlow,
    look: TryOnLook,
    photoFile: File?,
    studioCarId: String?,
    offline: Boolean,
    onOpenSignIn: () -> Unit,
    onRequestNoticeAccess: () -> Unit,
) {
    // Controls the how-to-get dialog opened from the exhausted-quota message.
    var howToGet by remember { mutableStateOf(false) }
    // A render that finished (or was refused) changed the allowance: the wallet is read again.
    LaunchedEffect(flow.waiting) { if (!flow.waiting) flow.reloadWallet() }
    InUCarCard(Modifier.fillMaxWidth().testTag("tryon-render-card")) {
        val wallet = flow.wallet
        val allowance = wallet?.allowance
        when {
            // && binds tighter than ||: sign-in shows when the flow requires it, or when there is
            // no owner and no check is running. The return skips the rest of the card.
            flow.requiresSignIn || flow.owner == null && !flow.checking -> {
                Text(stringResource(R.string.tryon_sign_in_needed), style = InUCarType.heading)
                InUCarButton(stringResource(R.string.volna3_interior_sign_in), onOpenSignIn)
                return@InUCarCard
            }
            // The daily balance reads as left over total, with bonus renders only when there are
            // any.
            allowance != null -> {
                Text(stringResource(R.string.tryon_daily_title), style = InUCarType.heading)
                Text(
                    stringResource(R.string.tryon_daily_balance, allowance.dailyLeft) + " / " + allowance.dailyTotal,
                    Modifier.testTag("tryon-daily-balance"), style = InUCarType.body,
                )
                if (allowance.bonus > 0) Text(stringResource(R.string.tryon_bonus_balance, allowance.bonus), style = InUCarType.support)
            }
            // A wallet without an allowance shows only the renders left.
            wallet != null -> Text(stringResource(R.string.tryon_daily_balance, wallet.rendersLeft), Modifier.testTag("tryon-daily-balance"))
        }
        // Quota counts as empty when no renders are left or when the flow's last message reported
        // no credits or a rejected balance.
        val quotaEmpty = wallet?.rendersLeft == 0 || flow.message == R.string.tryon_no_credits || flow.message == R.string.tryon_balance_rejected
        if (quotaEmpty) {
            Text(stringResource(R.string.tryon_daily_exhausted), Modifier.testTag("tryon-quota-empty"), color = InUCarPalette.warning)
            InUCarButton(stringResource(R.string.tryon_how_to_get), { howToGet = true }, style = InUCarButtonStyle.Secondary)
            // The invite link of the allowance earns bonus renders; only a link to our site is offered.
            val context = LocalContext.current
            // The invite action appears only when the allowance has a valid invite.
            allowance?.validInvite?.let { invite ->
                InUCarButton(stringResource(R.string.tryon_invite_action), { sendShareLink(context, invite) }, Modifier.testTag("tryon-invite"), style = InUCarButtonStyle.Text)
            }
        }
        val pending = flow.pending
        // A running render wins over a paused one, and the start button shows only when neither
        // applies.
        when {
            flow.waiting -> {
                Text(stringResource(R.string.tryon_running), Modifier.testTag("tryon-waiting"), style = InUCarType.body)
                // Pause needs a server job id; before one exists, only the running text shows.
                if (pending?.jobId != null) InUCarButton(stringResource(R.string.tryon_pause), flow::pause, style = InUCarButtonStyle.Text)
            }
            // Paused covers both a pause reported on the pending render and one the user asked
            // for.
            pending != null && (pending.paused || flow.userPaused) -> {
                Text(stringResource(R.string.tryon_paused), style = InUCarType.body)
                InUCarButton(stringResource(R.string.tryon_interior_continue), flow::resume, Modifier.testTag("tryon-resume"))
            }
            else -> {
                // Start needs a photo, a network, a wallet and look that canStartTryOn accepts, no
                // wallet check in progress and no receipt error.
                val canStart = photoFile != null && !offline && canStartTryOn(wallet, look, studioCarId) && !flow.checking && flow.receiptError == null
                InUCarButton(
                    stringResource(R.string.volna3_interior_try_on),
                    {
                        // Notice access is requested on every start tap, before the render begins.
                        onRequestNoticeAccess()
                        if (photoFile != null) flow.start(look, photoFile, studioCarId)
                    },
                    Modifier.testTag("tryon-start"),
                    enabled = canStart,
                )
                if (photoFile == null) Text(stringResource(R.string.tryon_missing_photo), style = InUCarType.support, color = InUCarPalette.secondaryText)
                else if (look.categoryCount == 0) Text(stringResource(R.string.tryon_nothing_selected), style = InUCarType.support, color = InUCarPalette.secondaryText)
            }
        }
        (flow.message ?: flow.receiptError)?.let { Text(stringResource(it), Modifier.testTag("tryon-message"), color = InUCarPalette.danger) }
        flow.failureDetail?.let { Text(stringResource(it), style = InUCarType.support) }
        // The wallet error shows only when there is no flow message.
        flow.walletError?.takeIf { flow.message == null }?.let { Text(stringResource(it), style = InUCarType.support, color = InUCarPalette.danger) }
    }
    if (howToGet) TryOnHowToGet { howToGet = false }
}

@Composable
private fun TryOnSaveProjectButton(projects: TryOnProjects, photoFile: File, look: TryOnLook, vehicleId: String?) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val savedKey = remember { mutableStateOf<String?>(null) }
    val savedDialog = remember { mutableStateOf(false) }
    val title = stringResource(R.string.tryon_project)
    // The key joins the photo file name and the look's hash, for example "a.jpg:1234". The button
    // stays disabled after a save until the photo or the look changes.
    val key = photoFile.name + ":" + look.hashCode()
    val film = Film(id = "look", brand = "", code = "", name = title, finish = "other", hex = "#808080")
    InUCarButton(
        stringResource(if (saving.value) R.string.tryon_project_saving else R.string.tryon_create_look),
        { saveProject(projects, photoFile, key, savedKey.value == key, scope, saving, film, title, look, vehicleId, null, savedKey, savedDialog) },
        Modifier.testTag("tryon-save-project"),
        style = InUCarButtonStyle.Secondary,
        enabled = !saving.value && savedKey.value != key,
    )
    // The confirmation stays shown for as long as this button stays in the composition.
    if (savedDialog.value) Text(stringResource(R.string.tryon_project_saved_detail), style = InUCarType.support)
}

/** Interior tuning opens from the tab; the screen lives in the interior package. */
@Composable
private fun TryOnInteriorPage(studioStamp: Boolean, onOpenProfile: () -> Unit, onClose: () -> Unit) {
    InteriorTuningRoute(studioStamp = studioStamp, onOpenProfile = onOpenProfile, onBack = onClose)
}

/**
 * The stand-alone steering-wheel editor: it edits the wheel of the interior look (the account's,
 * or the guest's without a session); done opens the interior with it.
 */
@Composable
private fun TryOnWheelPage(handle: SessionHandle?, onBack: () -> Unit, onFinish: () -> Unit) {
    val app = LocalContext.current.applicationContext
    // Receipts exist only with a session; they are stored under the account id and stay usable
    // while the session's lifetime is active.
    val receipts = remember(app, handle) {
        handle?.let { live -> FileInteriorReceipts(File(app.noBackupFilesDir, "tryon"), live.accountId) { live.lifetime.isActive } }
    }
    // Without a session, the look comes from and goes to the guest file.
    val guest = remember(app) { InteriorLookStore(File(app.noBackupFilesDir, "tryon/guest/interior-look.json")) }
    val look = produceState<InteriorLook?>(null, receipts) {
        // A failed load falls back to a default InteriorLook, so the editor always opens.
        value = withContext(Dispatchers.IO) { loadForTryOn { loadInteriorLook(receipts, guest) }.getOrNull() ?: InteriorLook() }
    }
    // Shows skeletons until the look is loaded.
    val current = look.value ?: return TryOnTabSkeleton(showMode = false)
    // The config restarts whenever the loaded look changes; a look without a wheel starts from the
    // standard wheel.
    var config by remember(current) { mutableStateOf(current.wheel ?: SteeringWheelConfig.standard) }
    val scope = rememberCoroutineScope()
    SteeringWheelScreen(
        config = config,
        onChange = { config = it },
        onFinish = {
            val edited = current.copy(wheel = config)
            scope.launch {
                // A save failure is ignored, and onFinish runs either way.
                withContext(Dispatchers.IO) { loadForTryOn { if (receipts != null) receipts.saveLook(edited) else guest.save(edited) } }
                onFinish()
            }
        },
        onBack = onBack,
        modifier = Modifier.testTag("tryon-wheel"),
    )
}

/** The result: before and after, save, export and share. */
@Composable
private fun TryOnResultPage(
    reference: ResultReference,
    flow: TryOnFlow,
    binding: TryOnFlowHost.Binding,
    catalog: TryOnCatalog?,
    haptics: HapticFeedback,
    quotes: TryOnStudioQuoteGateway?,
    vehicles: List<String>,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val owner = flow.owner
    // Reset for each job, so a new result never opens straight into the quote form.
    var quoteOpen by remember(reference.jobId) { mutableStateOf(false) }
    // The quote form needs the job id as a UUID; an id that does not parse hides the offer.
    val render = runCatching { UUID.fromString(reference.jobId) }.getOrNull()
    val look = reference.look
    // The quote form replaces the whole result page until it goes back.
    if (quoteOpen && quotes != null && owner != null && render != null && look != null) {
        TryOnStudioOfferForm(owner, render, look, catalog, quotes, vehicles, TryOnQuoteFrames(), onBack = { quoteOpen = false })
        return
    }
    // Null while loading, and it stays null without an owner, which keeps the skeleton. Each frame
    // fails on its own to null.
    val frames = produceState<Pair<ByteArray?, ByteArray?>?>(null, reference.jobId, owner) {
        if (owner == null) return@produceState
        value = withContext(Dispatchers.IO) {
            val after = loadForTryOn { flow.api.media(owner, reference.jobId, ResultMedia.After, reference.after) }.getOrNull()
            val before = loadForTryOn { flow.api.media(owner, reference.jobId, ResultMedia.Before, reference.before) }.getOrNull()
            // The pair is before first and after second, which the code below relies on.
            before to after
        }
    }.value
    var mode by remember { mutableStateOf(CompareMode.After) }
    // 0 means no message; otherwise it holds a string resource id.
    val message = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    TryOnScroll(Modifier.testTag("tryon-result")) {
        TryOnHeader(R.string.tryon_archive_title, onClose)
        Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
            CompareMode.entries.forEach { entry ->
                TryOnFilterChip(entry == mode, { mode = entry }, { Text(stringResource(entry.label)) })
            }
        }
        // Decoding is remembered per byte array. Bytes that do not decode give null, and a null
        // after frame shows the load error.
        val before = frames?.first?.let { bytes -> remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } }
        val after = frames?.second?.let { bytes -> remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } }
        when {
            frames == null -> InUCarCardSkeleton(Modifier.fillMaxWidth())
            after == null -> InUCarState(InUCarStateKind.Error, stringResource(R.string.tryon_archive_load_error), message = stringResource(R.string.tryon_archive_load_detail))
            mode == CompareMode.Compare -> CompareImages(before, after)
            // Before mode without a before frame falls through to the after image.
            mode == CompareMode.Before && before != null -> Image(before.asImageBitmap(), stringResource(R.string.tryon_before), Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            else -> Image(after.asImageBitmap(), stringResource(R.string.tryon_after), Modifier.fillMaxWidth().testTag("tryon-result-after"), contentScale = ContentScale.Fit)
        }
        reference.look?.let { TryOnLookDetails(catalog, it) }
        ResultRetention(reference.expiresAt)
        val afterBytes = frames?.second
        // Saving and download both need the after bytes.
        if (afterBytes != null) {
            val shareTitle = stringResource(R.string.tryon_share)
            InUCarButton(
                stringResource(R.string.tryon_archive_viewer_save),
                {
                    busy.value = true
                    scope.launch {
                        // Exports to the gallery on IO, while busy keeps both buttons disabled.
                        val saved = withContext(Dispatchers.IO) { loadForTryOn { TryOnPhotos.export(context, ExportImage(afterBytes)) } }
                        message.value = if (saved.isSuccess) R.string.tryon_saved else R.string.tryon_export_error
                        if (saved.isSuccess) haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        busy.value = false
                    }
                },
                Modifier.testTag("tryon-save-gallery"),
                enabled = !busy.value,
            )
            // Cancelling the document picker clears busy, which the download button set before
            // launching it.
            val exportTarget = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
                if (uri == null) { busy.value = false; return@rememberLauncherForActivityResult }
                scope.launch { saveExportStatus(haptics, {}, false, uri, ExportImage(afterBytes), context, shareTitle, message, busy) }
            }
            // The suggested file name is built from the job id, for example "inucar-42.jpg" for
            // job id 42.
            InUCarButton(stringResource(R.string.tryon_download_result), { busy.value = true; exportTarget.launch("inucar-${reference.jobId}.jpg") }, style = InUCarButtonStyle.Secondary, enabled = !busy.value)
        }
        if (message.value != 0) Text(stringResource(message.value), Modifier.testTag("tryon-export-message"), style = InUCarType.support)
        if (quotes != null && owner != null && render != null && look != null) {
            InUCarButton(stringResource(R.string.tryon_offer), { quoteOpen = true }, Modifier.testTag("tryon-offer"), style = InUCarButtonStyle.Secondary)
        }
        // Sharing needs an owner. Share state is restored on each change of owner or job.
        owner?.let { currentOwner ->
            LaunchedEffect(currentOwner, reference.jobId) { binding.shares.restore(currentOwner, reference.jobId) }
            val status = binding.shares.status(currentOwner, reference.jobId)
            TryOnShareResult(
                state = status,
                canShare = !reference.jobId.isBlank(),
                canCancel = false,
                onShare = { binding.shares.start(currentOwner, reference.jobId) },
                onCancel = { },
            )
            // The sheet opens once for each new link; dismissing or choosing hides it until a
            // different link arrives.
            status.link?.let { link ->
                var sheet by remember(link) { mutableStateOf(true) }
                if (sheet) TryOnShareSheet(link, onChoose = { sendShareLink(context, link.url); sheet = false }, onDismiss = { sheet = false })
            }
        }
    }
}

/** The cloud garage: the account's results, newest first, with delete. */
@Composable
private fun TryOnHistoryPage(
    flow: TryOnFlow,
    owner: String?,
    offline: Boolean,
    onOpen: (ResultReference) -> Unit,
    onBack: () -> Unit,
    onOpenSignIn: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    // The paging state starts fresh for each owner.
    val state = remember(owner) { TryOnHistoryState() }
    val cache = remember(app) { TryOnResultCache(File(app.noBackupFilesDir, "tryon-results")) }
    val scope = rememberCoroutineScope()
    // Reloads on a new owner, a bumped page request or a change in connectivity; !offline is
    // passed as whether the network may be used.
    LaunchedEffect(owner, state.pageRequest.intValue, offline) {
        val account = owner ?: return@LaunchedEffect
        state.loadPage(account, cache, !offline) { cursor -> flow.api.garage(account, cursor) }
    }
    TryOnScroll(Modifier.testTag("tryon-history")) {
        TryOnHeader(R.string.tryon_history, onBack)
        // Without an owner, only the sign-in state shows.
        if (owner == null) {
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_delete_result_sign_in), action = InUCarStateAction(stringResource(R.string.volna3_interior_sign_in), onOpenSignIn))
            return@TryOnScroll
        }
        val cards = state.cards.value
        val folder = state.folder(!offline)
        // Loading shows skeletons; the offline, failed and empty states show only when no cards
        // are held.
        when {
            folder == null || folder.status == ResultFolderStatus.Loading -> TryOnTabSkeleton(showMode = false)
            cards.isEmpty() && folder.status == ResultFolderStatus.Offline -> InUCarState(InUCarStateKind.Offline, stringResource(R.string.volna2_render_share_offline))
            cards.isEmpty() && folder.status == ResultFolderStatus.Failed -> InUCarState(InUCarStateKind.Error, stringResource(R.string.tryon_archive_load_error), action = InUCarStateAction(stringResource(R.string.tryon_retry)) { state.reopen() })
            cards.isEmpty() -> InUCarState(InUCarStateKind.Empty, stringResource(R.string.tryon_history_empty), message = stringResource(R.string.tryon_history_empty_detail))
        }
        // Remembered inside the scroll content, and kept until the page leaves the composition.
        val deleteError = remember { mutableStateOf<Int?>(null) }
        cards.forEach { item ->
            InUCarCard(Modifier.fillMaxWidth().testTag("tryon-history-item").clickable { onOpen(item.resultReference()) }) {
                Text(stringResource(if (item.isDemonstration) R.string.tryon_archive_demo_title else R.string.tryon_archive_title), style = InUCarType.heading)
                // Shows only the first ten characters of createdAt.
                Text(item.createdAt.take(10), style = InUCarType.support, color = InUCarPalette.secondaryText)
                ResultRetention(item.expiresAt)
                InUCarButton(
                    stringResource(R.string.tryon_delete_result),
                    {
                        // One flag disables every delete button while any delete runs.
                        state.deleting.value = true
                        scope.launch {
                            // Only after a successful server delete is the cached result removed
                            // (its failure ignored), the card dropped and the flow told to forget
                            // the render.
                            val removed = loadForTryOn { flow.api.deleteGarageItem(owner, item.id) }
                            if (removed.isSuccess) {
                                withContext(Dispatchers.IO) { loadForTryOn { cache.remove(owner, item.renderJobId) } }
                                state.cards.value = state.cards.value.filter { it.id != item.id }
                                flow.forgetResult(item.renderJobId)
                            } else deleteError.value = R.string.tryon_delete_result_error_detail
                            state.deleting.value = false
                        }
                    },
                    Modifier.testTag("tryon-history-delete"),
                    style = InUCarButtonStyle.Danger,
                    enabled = !state.deleting.value,
                )
            }
        }
        deleteError.value?.let { Text(stringResource(it), color = InUCarPalette.danger) }
        // Load more clears replacePage and bumps the request counter, which reruns the load effect
        // above.
        if (state.cursor.value != null) InUCarButton(stringResource(R.string.tryon_load_more), { state.replacePage.value = false; state.pageRequest.intValue += 1 }, style = InUCarButtonStyle.Text)
    }
}

private fun sendShareLink(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    // NEW_TASK lets a non-activity context start the chooser; failures, such as no activity to
    // handle it, are ignored.
    runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Shares an exported image through the system chooser. */
internal fun sendExport(context: Context, shareTitle: String, uri: Uri, image: ExportImage) {
    // The read grant lets the chosen app open the exported uri.
    val send = Intent(Intent.ACTION_SEND).setType(image.mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, shareTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * A null versionName or a lookup failure gives an empty string.
 */
private fun appVersion(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()

/**
 * Back from the tab: an open result closes first (a result that became eligible asks for a
 * review once), then a page returns home, then the entry's own back runs.
 */
internal fun back(
    viewer: TryOnViewerSelection,
    openCloudGarage: Boolean,
    onExit: () -> Unit,
    home: TryOnPage,
    reviewRequest: TryOnReviewRequest,
    scope: CoroutineScope,
    pageDelegate: MutableState<TryOnPage>,
    reviewEligibleJobDelegate: MutableState<String>,
    reviews: TryOnReviewStore,
) {
    val open = viewer.reference
    if (open != null) {
        viewer.close()
        // The prompt is considered only when the closed result is the eligible one. Eligibility is
        // cleared first, so it is asked at most once per job.
        if (open.jobId == reviewEligibleJobDelegate.value) {
            reviewEligibleJobDelegate.value = ""
            scope.launch {
                // The review store decides on IO from the current time and the app version whether
                // to ask.
                val ask = withContext(Dispatchers.IO) { reviews.consume(Instant.now(), reviewRequest.version) }
                if (ask) reviewRequest.request()
            }
        }
        return
    }
    // Opened as the cloud garage, back from any page leaves the tab instead of returning home.
    if (pageDelegate.value != home && !openCloudGarage) {
        pageDelegate.value = home
        return
    }
    onExit()
}

/** Opens a saved project: its photo becomes the draft photo and its look the current look. */
internal suspend fun restoreProject(
    flow: TryOnFlow,
    home: TryOnPage,
    context: Context,
    recognitionTask: MutableState<Job?>,
    photoName: MutableState<String?>,
    recognitionInput: MutableState<Pair<String, TryOnVehicleSource>?>,
    recognitionReport: MutableState<TryOnVehicleReport?>,
    confirmedVehicle: MutableState<TryOnVehicleFields?>,
    photoVehicleId: MutableState<String?>,
    look: TryOnLook?,
    local: LocalRecords,
    visualCheck: Boolean,
    binding: TryOnFlowHost.Binding?,
    lookJson: MutableState<String?>,
    draftWrite: Mutex,
    drafts: TryOnDraftStore,
    draftOwner: String?,
    draftError: MutableState<Boolean>,
    previewName: MutableState<String?>,
    previewSourceKey: MutableState<String?>,
    exterior: MutableState<Boolean>,
    page: MutableState<TryOnPage>,
    projects: TryOnProjects,
    project: SavedTryOnProject,
    bytes: ByteArray?,
) {
    // Explicit bytes win over the project's stored source; with neither, the photo name and the
    // recognition input become null.
    val source = bytes ?: projects.source(project)
    val name = source?.let { withContext(Dispatchers.IO) { TryOnPhotos.cache(context, it) } }
    // The running recognition is cancelled before its inputs change, so its report cannot land on
    // the restored photo.
    recognitionTask.value?.cancel()
    recognitionTask.value = null
    recognitionReport.value = null
    confirmedVehicle.value = null
    photoName.value = name
    // A restored photo is recognised again, marked as coming from the garage.
    recognitionInput.value = name?.let { it to TryOnVehicleSource.Garage }
    photoVehicleId.value = project.vehicleId
    previewName.value = null
    previewSourceKey.value = null
    // The project's look goes through the same path as any other look choice, draft save included.
    chooseLook(look, flow, local, visualCheck, binding, lookJson, draftWrite, drafts, draftOwner, draftError, project.selection)
    exterior.value = true
    page.value = home
}

/** Takes [selected] as the current look, resets the shown result and stores the draft. */
internal fun chooseLook(
    look: TryOnLook?,
    flow: TryOnFlow,
    local: LocalRecords?,
    visualCheck: Boolean,
    binding: TryOnFlowHost.Binding?,
    lookJsonDelegate: MutableState<String?>,
    draftWrite: Mutex,
    drafts: TryOnDraftStore?,
    draftOwner: String?,
    draftErrorDelegate: MutableState<Boolean>,
    selected: TryOnLook,
) {
    // Choosing the current look is a no-op only once a look is stored; with nothing stored, even
    // an equal look is written.
    if (selected == look && lookJsonDelegate.value != null) return
    lookJsonDelegate.value = tryOnJson.encodeToString(TryOnLook.serializer(), selected)
    flow.formChanged()
    // Without a draft store or a binding scope, the look still changes but no draft is saved.
    val store = drafts ?: return
    val scope = binding?.scope ?: return
    // The save runs on the binding's scope on IO, under the mutex, one save at a time.
    scope.launch(Dispatchers.IO) {
        draftWrite.withLock {
            // draftError reflects only the most recent save to finish.
            draftErrorDelegate.value = loadForTryOn { store.save(draftOwner, selected) }.isFailure
        }
    }
}

/** Opens the photo picker; a picker that cannot start shows the open error. */
internal fun choosePhoto(
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    errorState: MutableState<Int?>,
) {
    // An old error is cleared before each attempt. A launch that throws, for example when no
    // picker can start, sets the open error.
    errorState.value = null
    runCatching { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        .onFailure { errorState.value = R.string.tryon_photo_open_error }
}

/** Leaves the interior: a studio entry without a car leaves the tab, otherwise the exterior shows. */
internal fun closeInterior(
    studioEntry: TryOnStudioEntry,
    onExit: () -> Unit,
    exteriorDelegate: MutableState<Boolean>,
) {
    // A studio entry with a car returns to the exterior; one without a car leaves the tab.
    if (studioEntry.car == null) onExit() else exteriorDelegate.value = true
}

/** Saves the current look with its photo as a project, once per [projectKey]. */
internal fun saveProject(
    projects: TryOnProjects,
    draftPhoto: File,
    projectKey: String,
    projectSaved: Boolean,
    scope: CoroutineScope,
    savingProjectDelegate: MutableState<Boolean>,
    saveTitle: Film,
    defaultProjectTitle: String,
    look: TryOnLook?,
    vehicleId: String?,
    preview: File?,
    savedKeyDelegate: MutableState<String?>,
    savedDialogDelegate: MutableState<Boolean>,
) {
    // Ignored when this key is already saved, a save is running, or there is no look.
    if (projectSaved || savingProjectDelegate.value || look == null) return
    savingProjectDelegate.value = true
    scope.launch {
        // File reads and the save share one failure path. A failure only clears saving, so the key
        // stays unsaved and the button is enabled again.
        val saved = loadForTryOn {
            val source = withContext(Dispatchers.IO) { draftPhoto.readBytes() }
            val previewBytes = preview?.let { withContext(Dispatchers.IO) { it.readBytes() } }
            projects.save(
                title = saveTitle.displayName.ifBlank { defaultProjectTitle },
                look = look,
                hex = saveTitle.hex ?: "#808080",
                source = source,
                preview = previewBytes?.let { LocalTryOnPreview(it, System.currentTimeMillis()) },
                vehicleId = vehicleId,
            )
        }
        savingProjectDelegate.value = false
        if (saved.isSuccess) {
            savedKeyDelegate.value = projectKey
            savedDialogDelegate.value = true
        }
    }
}

@Composable
internal fun TryOnFilterChip(
    selected: Boolean,
    onSelect: () -> Unit,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before the background makes the chip round, and Role.Tab announces it as a tab.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (selected) InUCarPalette.gold else InUCarPalette.raised)
            .selectable(selected, role = Role.Tab, onClick = onSelect)
            .padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.xs),
    ) { content() }
}

/** Chip label: the category title, with the number of chosen options when there are any. */
internal class ChipContent(private val category: LookCategory, private val look: TryOnLook) {
    @Composable
    operator fun invoke() {
        // With three options chosen, the label reads as the title followed by " · 3"; with none,
        // only the title.
        val count = category.selected(look).size
        Text(stringResource(category.title) + if (count > 0) " · $count" else "", style = InUCarType.label)
    }
}

/** Chooses a category; the search query starts over. */
internal class ChipSelectAction(
    private val category: LookCategory,
    private val haptics: HapticFeedback,
    private val categoryState: MutableState<LookCategory>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Tapping the current category does nothing: no haptic, and the query is kept.
        if (categoryState.value == category) return
        haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
        categoryState.value = category
        queryState.value = ""
    }
}

/** Applies a preset; the previous look can be restored once. */
internal class PresetSelectAction(
    private val onLook: (TryOnLook) -> Unit,
    private val preset: LookPreset,
    private val undoState: MutableState<TryOnLook?>,
    private val current: TryOnLook? = null,
) : () -> Unit {
    override fun invoke() {
        // Undo holds the look from before the preset, or an empty look when none was passed.
        undoState.value = current ?: TryOnLook()
        onLook(preset.selection)
    }
}

/** Picks or drops a film. */
internal class TryOnConfiguratorFilmAction5(
    private val onLook: (TryOnLook) -> Unit,
    private val look: TryOnLook,
    private val film: Film,
    private val undo: MutableState<TryOnLook?>,
) : () -> Unit {
    override fun invoke() {
        undo.value = look
        // Tapping the chosen film again clears filmId; for example, with filmId "f1" selected,
        // tapping f1 gives a look with no film.
        onLook(look.copy(filmId = film.id.takeIf { it != look.filmId }))
    }
}

/** Shows a film's sample tile. */
internal class TryOnConfiguratorSampleAction5(
    private val sampleId: MutableState<String?>,
    private val film: Film,
) : () -> Unit {
    override fun invoke() {
        // Only records which film's sample to show; nothing else changes.
        sampleId.value = film.id
    }
}

/** Toggles an option of the named category (optical rows). */
internal class TryOnConfiguratorOptionAction8(
    private val onLook: (TryOnLook) -> Unit,
    private val look: TryOnLook,
    private val option: CatalogOption,
    private val allOptions: List<CatalogOption>,
    private val category: MutableState<String>,
    private val undo: MutableState<TryOnLook?>,
) : () -> Unit {
    override fun invoke() {
        // The category is resolved at click time from its name; a name that matches no entry does
        // nothing.
        val chosen = runCatching { LookCategory.valueOf(category.value) }.getOrNull() ?: return
        undo.value = look
        onLook(chosen.select(look, option, allOptions))
    }
}

/** Toggles an option of the named category (cards). */
internal class TryOnConfiguratorOptionAction14(
    private val onLook: (TryOnLook) -> Unit,
    private val look: TryOnLook,
    private val option: CatalogOption,
    private val allOptions: List<CatalogOption>,
    private val category: MutableState<String>,
    private val undo: MutableState<TryOnLook?>,
) : () -> Unit {
    override fun invoke() {
        // Same rule as the optical-row action: an unknown category name does nothing.
        val chosen = runCatching { LookCategory.valueOf(category.value) }.getOrNull() ?: return
        undo.value = look
        onLook(chosen.select(look, option, allOptions))
    }
}

/** A catalog option card: art (or a swatch), title and note. */
@Composable
internal fun CatalogCard(
    labelRu: String,
    note: String?,
    art: String?,
    swatches: List<String>,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // The asset is decoded once per path. A missing or undecodable asset gives null, which falls
    // back to the swatches.
    val bitmap = remember(art) {
        art?.let { path -> runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull() }
    }
    InUCarCard(
        Modifier.fillMaxWidth().tryOnSelectionBorder(selected).selectable(selected, role = Role.Button, onClick = onClick)
            .testTag("tryon-option"),
    ) {
        // Art takes precedence over swatches; with neither, only the texts show.
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), null, Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(InUCarRadius.small)), contentScale = ContentScale.Crop)
            swatches.isNotEmpty() -> Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                swatches.forEach { hex -> Box(Modifier.size(28.dp).clip(CircleShape).background(hexColor(hex))) }
            }
        }
        Text(labelRu, style = InUCarType.label)
        note?.takeIf { it.isNotBlank() }?.let { Text(it, style = InUCarType.support, color = InUCarPalette.secondaryText) }
    }
}

/** A film row: swatch, name and code; the sample action shows when the film has a tile. */
@Composable
internal fun CatalogFilmRow(
    fallback: String,
    labelRu: String,
    film: Film,
    selected: Boolean,
    onClick: () -> Unit,
    onSamples: (() -> Unit)?,
) {
    InUCarCard(Modifier.fillMaxWidth().tryOnSelectionBorder(selected).selectable(selected, role = Role.Button, onClick = onClick).testTag("tryon-film")) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(InUCarRadius.small)).background(hexColor(film.hex)))
        // A blank label shows the fallback text twice, as title and as subtitle.
        Text(labelRu.ifBlank { fallback }, style = InUCarType.label)
        Text(fallback, style = InUCarType.support, color = InUCarPalette.secondaryText)
        // The sample button appears only when a sample action is given.
        onSamples?.let { InUCarButton(stringResource(R.string.tryon_film_sample), it, style = InUCarButtonStyle.Text) }
    }
}

/**
 * Six hex digits get a full alpha, so "#808080" becomes 0xFF808080. Null or non-hex input gives
 * Color.Gray.
 */
private fun hexColor(hex: String?): Color =
    hex?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) } ?: Color.Gray

/** A labelled drop-down menu of [options]. */
@Composable
internal fun <T> TryOnMenu(label: Int, value: String, options: List<Pair<T, String>>, onSelected: (T) -> Unit) {
    // Selecting an item closes the menu before reporting the option.
    var open by remember { mutableStateOf(false) }
    Column {
        Text(stringResource(label), style = InUCarType.label, color = InUCarPalette.secondaryText)
        Box {
            Text(value, Modifier.fillMaxWidth().clickable { open = true }.padding(vertical = InUCarSpacing.s), style = InUCarType.body)
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (option, title) ->
                    DropdownMenuItem(text = { Text(title) }, onClick = { open = false; onSelected(option) })
                }
            }
        }
    }
}

/** Page header with a back button. */
@Composable
internal fun TryOnHeader(titleRes: Int, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        InUCarButton(stringResource(R.string.tryon_back), onBack, style = InUCarButtonStyle.Text)
        Text(stringResource(titleRes), style = InUCarType.title)
    }
}

/** The tab's scrolling page. */
@Composable
internal fun TryOnScroll(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the inset scrolls along with the content.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(InUCarSpacing.pageInset),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        content = content,
    )
}

/** Placeholder cards while the catalog or a list loads. */
@Composable
internal fun TryOnTabSkeleton(showMode: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // showMode adds a leading card, which makes three placeholders instead of two.
        if (showMode) InUCarCardSkeleton(Modifier.fillMaxWidth(), index = 0)
        repeat(2) { InUCarCardSkeleton(Modifier.fillMaxWidth(), index = it + 1) }
    }
}

/** A result thumbnail, or its skeleton while it loads. */
@Composable
internal fun TryOnResultThumbnail(thumbnail: Bitmap?) {
    // The placeholder has the same 72 dp size, so the layout does not shift when the thumbnail
    // arrives.
    if (thumbnail == null) {
        Box(Modifier.size(72.dp).clip(RoundedCornerShape(InUCarRadius.small)).background(InUCarPalette.raised))
    } else {
        Image(thumbnail.asImageBitmap(), null, Modifier.size(72.dp).clip(RoundedCornerShape(InUCarRadius.small)), contentScale = ContentScale.Crop)
    }
}

/** How long the server keeps the result. */
@Composable
internal fun ResultRetention(expiresAt: String?) {
    // A null or unparseable time shows nothing. Instant.toString is ISO-8601 in UTC, so the first
    // ten characters are the UTC date.
    val date = expiresAt?.let { runCatching { Instant.parse(it).toString().take(10) }.getOrNull() } ?: return
    Text(stringResource(R.string.tryon_archive_expires, date), style = InUCarType.support, color = InUCarPalette.secondaryText)
}

/** Before and after side by side. */
@Composable
internal fun CompareImages(before: Bitmap?, after: Bitmap) {
    // Equal weights split the row in half. A missing before frame shows a square placeholder.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.tryon_before), style = InUCarType.label)
            if (before != null) Image(before.asImageBitmap(), stringResource(R.string.tryon_before), Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            else Box(Modifier.fillMaxWidth().aspectRatio(1f).background(InUCarPalette.raised))
        }
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.tryon_after), style = InUCarType.label)
            Image(after.asImageBitmap(), stringResource(R.string.tryon_after), Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
    }
}
