/*
 * Composes the classic vehicle dossier page and picks which dossier copy, market valuation and
 * sections it shows. A market snapshot is loaded in the background for the subject, and a saved
 * insurance answer is imported in the background. The shown dossier is either the opened one or a
 * newer reloaded copy from an import, manual capture or re-read, and all later steps read its
 * sections by kind. The answer dialog is composed first. An open market or fines screen then
 * replaces the page and returns early. Otherwise the manual browser, the summary with its haptic
 * and the dossier column follow, and the column's callbacks write back into this composable's
 * state.
 */
package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.MarketPriceStore
import ru.rennono.inucar.feature.garage.MarketSnapshot
import ru.rennono.inucar.feature.garage.MarketSubject
import ru.rennono.inucar.feature.garage.isFullVin
import ru.rennono.inucar.feature.garage.normalizeOwnerVin
import ru.rennono.inucar.feature.garage.ownerNumberKey
import ru.rennono.inucar.feature.papers.documents.DossierPolicyAnswer
import ru.rennono.inucar.feature.papers.documents.importSavedDossierPolicy
import ru.rennono.inucar.ui.GarageDesignPage

@Composable
internal fun ClassicDossierPage(
    dossier: JsonObject?,
    title: Int,
    showRussianServices: Boolean,
    local: LocalRecords,
    subject: MarketSubject?,
    vehicleId: String?,
    vehicle: VehicleInfo?,
    offline: Boolean,
    isCurrent: () -> Boolean,
    manualFixture: String?,
    onBack: () -> Unit,
) {
    // Page state: the two sub-screen flags, the last blocking-findings value and the chosen import
    // kind survive recreation through rememberSaveable. Manual kind, market error, failed kinds
    // and the reloaded dossier use plain remember and start empty again.
    var marketOpen by rememberSaveable { mutableStateOf(false) }
    var finesOpen by rememberSaveable { mutableStateOf(false) }
    var hadBlockingFindings by rememberSaveable { mutableStateOf(false) }
    var manualKind by remember { mutableStateOf<String?>(null) }
    var selectedImportKind by rememberSaveable { mutableStateOf<String?>(null) }
    var marketError by remember { mutableStateOf<String?>(null) }
    // Section kinds whose last refresh failed. Retries and saves remove a kind once it succeeds
    // again.
    var failedKinds by remember { mutableStateOf(emptySet<String>()) }
    var reloadedDossier by remember { mutableStateOf<JsonObject?>(null) }
    val holder = rememberSaveableStateHolder()
    val scope = rememberCoroutineScope()
    val latestCurrent = rememberUpdatedState(isCurrent)
    // Reads isCurrent through rememberUpdatedState at call time, so dialogs, browsers and
    // coroutines that hold this lambda see the newest callback rather than the one from their
    // first composition.
    val currentCheck = { latestCurrent.value() }
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val vin = vehicle?.vin
    val store = remember(context) { MarketPriceStore(context.applicationContext) }
    // Both values are keyed on subject, so a new subject clears the old snapshot. Loading starts
    // true only when the effect below will actually query the store.
    var marketSnapshot by remember(subject) { mutableStateOf<MarketSnapshot?>(null) }
    var marketLoading by remember(subject) { mutableStateOf(showRussianServices && subject != null) }
    // Restarts whenever subject changes. Cancellation is rethrown so an abandoned load is not
    // recorded as a market failure. The finally block clears the loading flag on every exit,
    // including cancellation.
    LaunchedEffect(subject) {
        try {
            val loadedSnapshot = when {
                !showRussianServices || subject == null -> null
                else -> withContext(Dispatchers.IO) { MarketSnapshotLoader.load(store, subject) }
            }
            marketSnapshot = loadedSnapshot
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed market lookup marks the valuation section as failed.
            failedKinds = failedKinds + "marketValue"
        } finally {
            marketLoading = false
        }
    }
    val loadedDossier = reloadedDossier
    // Uses the reloaded copy only when matchesClassicDossier accepts it against the opened dossier
    // and it is newer. If the opened updatedAt is missing, the copy wins; otherwise the copy needs
    // its own later time. For example, opened 10:00 with reloaded 10:05 takes the copy, while a
    // copy with no updatedAt falls back to the opened dossier.
    val current = if (loadedDossier != null && dossier != null && loadedDossier.matchesClassicDossier(dossier)) {
        val reloadedTime = checkedTime(loadedDossier.textAt("updatedAt"))
        val opened = checkedTime(dossier.textAt("updatedAt"))
        loadedDossier.takeIf { opened == null || reloadedTime != null && reloadedTime.isAfter(opened) } ?: dossier
    } else dossier
    val valuationLabels = listOf(
        stringResource(R.string.garage_valuation_basis),
        stringResource(R.string.garage_valuation_source),
        stringResource(R.string.garage_valuation_current),
        stringResource(R.string.garage_valuation_analog_count),
    )
    // Each label is its own remember key, so a locale change that alters any label rebuilds the
    // section along with a new snapshot.
    val localValuation = remember(
        marketSnapshot,
        valuationLabels[0],
        valuationLabels[1],
        valuationLabels[2],
        valuationLabels[3],
    ) {
        marketSnapshot?.let {
            it.marketSection(context, valuationLabels[0], valuationLabels[1], valuationLabels[2], valuationLabels[3])
        }
    }
    // Indexes the sections by their kind text and drops entries without one. With duplicate kinds,
    // toMap keeps the last section. The map is a var because a fresher market section may replace
    // its entry below.
    var stored = current?.arrayAt("sections")
        .orEmpty()
        .filterIsInstance<JsonObject>()
        .mapNotNull { section -> section.textAt("kind")?.let { kind -> kind to section } }
        .toMap()
    val storedValuation = classicMarketSnapshot(current)
    // The stored valuation time comes from the dossier's market snapshot, or else from the
    // marketValue section's provenance checkedAt.
    val valuationInstant = storedValuation?.receivedAt
        ?: checkedTime(stored["marketValue"]?.objectAt("provenance")?.textAt("checkedAt"))
    // A loaded snapshot overrides stored data only if it has a numeric price whenever a stored
    // valuation exists, and it is strictly newer than any known stored time. For example, a stored
    // time of 12:00 and a snapshot received at 12:30 with a price makes it the freshest.
    val freshestMarket = marketSnapshot?.takeIf {
        (storedValuation == null || it.report.numericPrice != null) &&
            (valuationInstant == null || Instant.ofEpochMilli(it.receivedAtMs).isAfter(valuationInstant))
    }
    if (freshestMarket != null && localValuation != null) {
        stored = stored + ("marketValue" to localValuation)
    }
    // Wraps the fresh market value under "marketSnapshot" so classicMarketSnapshot parses it
    // exactly as it parses a dossier.
    val valuation = if (freshestMarket != null) marketSnapshot?.classicMarketValue()?.let {
        classicMarketSnapshot(JsonObject(mapOf("marketSnapshot" to it)))
    } else storedValuation
    // The dossier is passed only while Russian services are shown, so fines come from it only in
    // that mode.
    val fineKeys = rememberClassicFines(local, current.takeIf { showRussianServices }, stored["fines"])
    // An insurance answer is derived only for an "owned" dossier whose VIN gives the same
    // ownerNumberKey as the vehicle's VIN, and only with Russian services, a vehicle id and a
    // non-blank VIN.
    val policyAnswer: DossierPolicyAnswer? = if (showRussianServices && vehicleId != null && !vin.isNullOrBlank()) {
        current
            ?.takeIf { it.textAt("purpose") == "owned" && ownerNumberKey(it.textAt("vin").orEmpty()) == ownerNumberKey(vin) }
            ?.let { classicPolicyAnswer(stored["insurance"]) }
    } else null
    // Keyed on the answer, so a new answer resets both the failure flag and the retry counter.
    var policyImportFailed by remember(policyAnswer) { mutableStateOf(false) }
    var policyImportAttempt by remember(policyAnswer) { mutableIntStateOf(0) }
    // Reruns when the answer changes or when the column's retry callback increments the attempt
    // counter. It exits quietly when any input is missing, and rethrows cancellation instead of
    // marking the import as failed.
    LaunchedEffect(policyAnswer, policyImportAttempt) {
        val document = current ?: return@LaunchedEffect
        val importedVehicleId = vehicleId ?: return@LaunchedEffect
        val importedVin = vin ?: return@LaunchedEffect
        val answer = policyAnswer ?: return@LaunchedEffect
        try {
            policyImportFailed = false
            importSavedDossierPolicy(context, local, document, importedVehicleId, importedVin, answer) {
                currentCheck()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            policyImportFailed = true
        }
    }
    val importKind = selectedImportKind
    // key(importKind) gives each section kind a fresh dialog state. On save the imported dossier
    // becomes the reloaded copy and the kind's failure mark is cleared. The dialog closes only
    // after the import returns.
    if (importKind != null && current != null) {
        key(importKind) {
            ClassicAnswerDialog(
                title = classicSections.getValue(importKind),
                onDismiss = { selectedImportKind = null },
                onSave = { value ->
                    val imported = local.importSavedClassicAnswer(
                        subject = current,
                        kind = importKind,
                        raw = value,
                        vehicleId = vehicleId,
                        isCurrent = { currentCheck() },
                    )
                    reloadedDossier = imported
                    failedKinds = failedKinds - importKind
                    haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                    selectedImportKind = null
                },
            )
        }
    }
    // The market screen replaces the whole page. The return below skips the manual browser, the
    // summary and BackHandler, but the effects and dialog above stay composed.
    if (marketOpen && showRussianServices) {
        // Without a market subject, the label is built from the opened dossier's identity values
        // under these three keys, skipping any that are absent.
        val marketSubjectLabel = subject?.let { listOf(it.make, it.model, it.year).joinToString(" · ") }
            ?: classicIdentity(dossier).let { values ->
                listOf("Марка", "Модель", "Модельный год")
                    .mapNotNull { values[it] }
                    .joinToString(" · ")
            }
        ClassicMarketValuationScreen(
            valuation = valuation,
            subject = marketSubjectLabel,
            state = classicDossierStatus(stored, marketError, marketLoading, failedKinds, "marketValue"),
            offline = offline || stored["marketValue"]?.textAt("status") == "offline",
            refreshFailed = "marketValue" in failedKinds,
            onRetry = if (marketError == null && (current != null || subject != null)) {
                {
                    readAgain(
                        scope = scope,
                        error = { marketError },
                        setError = { marketError = it },
                        failedKinds = failedKinds,
                        setFailed = { failedKinds = it },
                        current = current,
                        local = local,
                        subject = subject,
                        setReloaded = { reloadedDossier = it },
                        setSnapshot = { marketSnapshot = it },
                        store = store,
                        targetKey = "marketValue",
                    )
                }
            } else null,
            onBack = { marketOpen = false },
        )
        return
    }
    // Works like the market screen, but its retry also needs a loaded dossier.
    if (finesOpen && showRussianServices) {
        val fines = stored["fines"]
        ClassicFinesScreen(
            section = fines,
            fresh = fineKeys,
            offline = offline || fines?.textAt("status") == "offline",
            state = classicDossierStatus(stored, marketError, marketLoading, failedKinds, "fines"),
            refreshFailed = "fines" in failedKinds,
            onRetry = if (marketError == null && current != null) {
                {
                    readAgain(
                        scope = scope,
                        error = { marketError },
                        setError = { marketError = it },
                        failedKinds = failedKinds,
                        setFailed = { failedKinds = it },
                        current = current,
                        local = local,
                        subject = subject,
                        setReloaded = { reloadedDossier = it },
                        setSnapshot = { marketSnapshot = it },
                        store = store,
                        targetKey = "fines",
                    )
                }
            } else null,
            onBack = { finesOpen = false },
        )
        return
    }
    // Whether this is an owned check is decided only by comparing the title resource id.
    val ownedCheck = title == R.string.garage_owned_check
    val visibleSections = classicVisibleSections(showRussianServices, ownedCheck)
    val ownerLookupIdentity = normalizeOwnerVin(current?.textAt("vin").orEmpty())
    // Manual editing needs a dossier id, a still-current page and a full normalized VIN. When a
    // vehicle id is set, that VIN must also equal the normalized vehicle VIN.
    val canManuallyEdit = current?.textAt("id") != null && currentCheck() && isFullVin(ownerLookupIdentity) &&
        (vehicleId == null || ownerLookupIdentity == normalizeOwnerVin(vin.orEmpty()))
    val manual = manualKind
    // key(manual) isolates browser state per kind. The capture is saved with an isCurrent check
    // that also requires shouldSave, and the page applies the result only if both still hold
    // afterwards.
    if (manual != null && current != null && canManuallyEdit && showRussianServices) {
        key(manual) {
            ClassicManualBrowser(
                title = classicSections.getValue(manual),
                kind = manual,
                vin = ownerLookupIdentity,
                offline = offline,
                fixture = manualFixture,
                isCurrent = { currentCheck() },
                onClose = { manualKind = null },
                onResponse = { capture, shouldSave ->
                    val updated = local.saveClassicManualCapture(
                        subject = current,
                        kind = manual,
                        capture = capture,
                        vehicleId = vehicleId,
                        checkedAt = Instant.now(),
                        isCurrent = { currentCheck() && shouldSave() },
                    )
                    if (currentCheck() && shouldSave()) {
                        reloadedDossier = updated
                        failedKinds = failedKinds - manual
                        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                        manualKind = null
                    }
                },
            )
        }
    } else if (manual != null) LaunchedEffect(manual) { manualKind = null }
    val mileages = classicRows(stored["mileage"])
    // Recomputed only when the mileage rows change, and true when classicMileageDrops finds at
    // least one drop.
    val hasMileageProblem = remember(mileages) { classicMileageDrops(classicMileage(mileages)).isNotEmpty() }
    // Statuses are computed only for the sections visible in this mode, and the summary is built
    // from them.
    val statuses = visibleSections.keys.associateWith {
        classicDossierStatus(stored, marketError, marketLoading, failedKinds, it)
    }
    val summary = classicSummary(statuses, stored, hasMileageProblem)
    // Plays the Reject haptic only on a change from no blocking findings to some. The previous
    // value is saveable, so recreation with findings still present does not repeat it.
    LaunchedEffect(summary.hasBlockingFindings) {
        if (summary.hasBlockingFindings && !hadBlockingFindings) haptics.performHapticFeedback(HapticFeedbackType.Reject)
        hadBlockingFindings = summary.hasBlockingFindings
    }
    BackHandler(onBack = onBack)
    // The state holder keeps the column's saveable state while a sub-screen has replaced the page,
    // so returning from the market or fines screen restores it.
    holder.SaveableStateProvider("classic") {
        GarageDesignPage {
            // Arguments are positional, and their order must match ClassicDossierColumn's
            // parameter list. The lambdas open sub-screens, select manual or import kinds, retry
            // the policy import and write back the dossier, snapshot, error and failed kinds.
            ClassicDossierColumn(
                title,
                onBack,
                offline,
                stored,
                summary,
                ownedCheck,
                vehicle,
                vin,
                subject,
                scope,
                local,
                current,
                visibleSections,
                { marketOpen = true },
                { finesOpen = true },
                failedKinds,
                { document -> reloadedDossier = document },
                { snapshot -> marketSnapshot = snapshot },
                store,
                canManuallyEdit,
                marketLoading,
                { kind -> manualKind = kind },
                { section -> selectedImportKind = section },
                marketError,
                policyImportFailed,
                { policyImportAttempt++ },
                fineKeys,
                { marketError = it },
                { failedKinds = it },
            )
        }
    }
}
