/*
 * Connects the papers, work orders, vehicle journal, policy reminder and europrotocol screens to
 * the shell's WiringScope. Most composables key their state on scope.generation, so remembered
 * locks, guest visits, scanners and sign-in request ids are rebuilt when the generation changes.
 * RootEffects provides the document scanner to everything below it and hosts the post-sign-in
 * europrotocol dialog, which reuses Europrotocol. Europrotocol builds its own lock through the
 * private rememberLock and publishes scheme access through LocalEuroSchemeAccess. onScopeExit and
 * purge run outside composition: one clears a previous guest draft, the other erases per-account
 * data.
 */
package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.europrotocol.EuroDocumentScanAdapter
import ru.rennono.inucar.feature.europrotocol.EuroGuestForms
import ru.rennono.inucar.feature.europrotocol.EuroSchemeAccess
import ru.rennono.inucar.feature.europrotocol.EuroSchemeApi
import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult
import ru.rennono.inucar.feature.europrotocol.EuroprotocolScreen
import ru.rennono.inucar.feature.europrotocol.LocalEuroSchemeAccess
import ru.rennono.inucar.feature.europrotocol.eraseDeletedAccountEuroprotocol
import ru.rennono.inucar.feature.europrotocol.rememberEuroSchemePhotoPicker
import ru.rennono.inucar.feature.handbook.EuroprotocolGuideChapter
import ru.rennono.inucar.feature.papers.documents.PaperDocumentScanCapture
import ru.rennono.inucar.feature.papers.documents.PapersDestination
import ru.rennono.inucar.feature.papers.documents.PapersHeader
import ru.rennono.inucar.feature.papers.documents.PapersLock
import ru.rennono.inucar.feature.papers.documents.PapersReminderHost
import ru.rennono.inucar.feature.papers.documents.erasePapersAccount
import ru.rennono.inucar.feature.papers.documents.rememberPapersAuthentication
import ru.rennono.inucar.feature.papers.documents.rememberPapersLockEnabled
import ru.rennono.inucar.feature.papers.journal.VehicleJournalInfoScreen
import ru.rennono.inucar.feature.papers.journal.VehicleJournalScreen
import ru.rennono.inucar.ui.EuroEmailSignInDialog
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.shell.ShellRoute

/**
 * Holds no fields of its own; state lives in composition or in scope.model.
 */
internal object PapersWiring : PapersWire {

    /**
     * Builds the unlock reason from the papers title and delegates to the private overload, which
     * Europrotocol also calls with its own reason.
     */
    @Composable
    override fun rememberLock(scope: WiringScope): DocumentsLock =
        rememberLock(scope, stringResource(R.string.papers_unlock_reason, stringResource(R.string.papers_title)))

    //  The lock is rebuilt for every scope generation.
    @Composable
    private fun rememberLock(scope: WiringScope, reason: String): DocumentsLock = key(scope.generation) {
        val enabled = rememberPapersLockEnabled()
        val authenticate = rememberPapersAuthentication(
            reason,
            lockScopeCheck(scope),
        )
        // Remembered on scope, enabled and authenticate, so the lambda keeps its identity across
        // recompositions until one of them changes; rememberLockResult produces the actual result.
        val unlock: suspend () -> EuroUnlockResult = remember(scope, enabled, authenticate) {
            { rememberLockResult(scope, enabled, authenticate) }
        }
        DocumentsLock(enabled, unlock)
    }

    @Composable
    override fun Gate(
        title: String,
        onPause: () -> Unit,
        lockedHeader: @Composable () -> Unit,
        content: @Composable () -> Unit,
    ) {
        // PapersLock hands two arguments to its content lambda; they are ignored, so gated content
        // receives nothing from the lock.
        PapersLock(title, onPause, lockedHeader) { _, _ -> content() }
    }

    @Composable
    override fun Documents(scope: WiringScope, vehicleId: String?, onBack: () -> Unit) {
        // Unlike WorkOrders, the Russian services flag follows the account content policy here.
        PapersDestination(
            vehicleId = vehicleId,
            onBack = onBack,
            ordersOnly = false,
            showRussianServices = AccountWiring.contentPolicy(scope),
            wiring = scope,
        )
    }

    @Composable
    override fun WorkOrders(scope: WiringScope, vehicleId: String?, onBack: () -> Unit) {
        // Shows orders only and hides Russian services whatever the content policy says.
        PapersDestination(
            vehicleId = vehicleId,
            onBack = onBack,
            ordersOnly = true,
            showRussianServices = false,
            wiring = scope,
        )
    }

    @Composable
    override fun JournalInfo(scope: WiringScope, vehicleId: String?, onBack: () -> Unit) {
        // Only onBack is passed; scope and vehicleId are not used by this route.
        VehicleJournalInfoScreen(onBack = onBack)
    }

    /**
     * Not part of PapersWire: it takes LocalRecords directly and requires a non-null vehicle id.
     */
    @Composable
    fun LabJournal(local: LocalRecords, vehicleId: String, onBack: () -> Unit) {
        VehicleJournalScreen(
            vehicleId = vehicleId,
            local = local,
            onBack = onBack,
        )
    }

    @Composable
    override fun PolicyReminder(
        scope: WiringScope,
        vehicleId: String?,
        recordId: String?,
        onBack: () -> Unit,
    ) {
        // The outer key resets the retry counter whenever the generation, vehicle or record
        // changes.
        key(scope.generation, vehicleId, recordId) {
            //  Bumping the counter restarts the lookup after a failure.
            val retries = remember { mutableIntStateOf(0) }
            // A change of records or of the retry count discards the produced state and starts a
            // new lookup, which first shows loading.
            key(scope.records, retries.intValue) {
                //  Null while loading, then the resolved target or the failure.
                val target = produceState<Result<String?>?>(null) {
                    // The producer lambda returns Unit, so the state only changes if the lookup
                    // sets it through the producer scope.
                    lookupVehicleId(scope, vehicleId, recordId)
                }.value
                val resolved = target?.getOrNull()
                // Cases: vehicleId "v1" with Success(null) shows the unavailable error;
                // Success("v2") opens the destination on "v2"; vehicleId null with Success(null)
                // opens the destination with no vehicle; a failure shows the retry error; null
                // shows loading.
                if (vehicleId != null && target?.isSuccess == true && resolved == null) {
                    //  The requested vehicle could not be resolved.
                    Column {
                        PapersHeader(R.string.papers_title, R.string.papers_close, onBack)
                        InUCarState(
                            kind = InUCarStateKind.Error,
                            message = stringResource(R.string.papers_file_unavailable),
                        )
                    }
                } else if (
                    target?.isSuccess == true || (vehicleId != null && resolved != null)
                ) {
                    // openPolicy and policyRecordId make the destination open the policy for the
                    // requested record.
                    PapersDestination(
                        vehicleId = resolved,
                        onBack = onBack,
                        ordersOnly = false,
                        showRussianServices = AccountWiring.contentPolicy(scope),
                        wiring = scope,
                        openPolicy = true,
                        policyRecordId = recordId,
                    )
                } else {
                    Column {
                        PapersHeader(R.string.papers_title, R.string.papers_close, onBack)
                        if (target == null) {
                            InUCarState(
                                kind = InUCarStateKind.Loading,
                                message = stringResource(R.string.papers_loading),
                            )
                        } else {
                            InUCarState(
                                kind = InUCarStateKind.Error,
                                message = stringResource(R.string.papers_unreadable),
                                action = InUCarStateAction(stringResource(R.string.papers_retry)) {
                                    // Changes the inner key, which restarts the lookup.
                                    retries.intValue += 1
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    override fun Europrotocol(
        scope: WiringScope,
        incoming: ShellRoute.Accident?,
        onReadGuide: () -> Unit,
        onBack: () -> Unit,
    ) {
        // A new generation or a different incoming accident recreates everything remembered below,
        // including the lock, the visit and the sign-in request id.
        key(scope.generation, incoming) {
            val reason = stringResource(R.string.europrotocol_unlock_reason)
            // Uses the europrotocol reason instead of the papers one.
            val lock = rememberLock(scope, reason)
            val guideAllowed = AccountWiring.contentPolicy(scope)
            val activity = LocalActivity.current
            //  An incoming accident opens a guest visit that is released when it leaves composition.
            val acceptanceVisit = incoming?.let { accident ->
                val visits = viewModel<EuroGuestForms>()
                val generation = scope.generation
                // Opened once per accident, forms model and generation; the raw route is passed
                // alongside the accident.
                val visit = remember(accident, visits, generation) { visits.open(generation, accident, accident.raw) }
                // The effect restarts if the activity or the visit changes, and hands the disposer
                // the visit, the activity and the forms model.
                DisposableEffect(activity, visit) { EuroVisitDisposer(visit, activity, visits) }
                visit
            }
            // Saveable, so the id survives configuration changes, when the dispose effect below
            // keeps the sign-in open.
            val signInRequest = rememberSaveable { UUID.randomUUID().toString() }
            val model = scope.model
            // Lambdas created once read owner.value, so isCurrent and openSignIn always see the
            // latest scope.
            val owner = rememberUpdatedState(scope)
            val schemeApi = remember { EuroSchemeApi() }
            val handle = scope.handle
            val dependencies = euroAcceptanceDependencies()
            val handlePhotoPicker = rememberEuroSchemePhotoPicker(EuroPhotosIsCurrent(scope), scope.permissions.camera)
            // generate is null when the scope has no handle; onlineOverride is true when
            // acceptance dependencies exist and null otherwise.
            val access = EuroSchemeAccess(
                ownerGeneration = scope.generation,
                generate = handle?.let { session -> EuroSchemeRunner(session, owner, schemeApi)::invoke },
                isCurrent = { owner.value.isCurrent() },
                openSignIn = { model.openEuroEmailSignIn(owner.value, signInRequest) },
                photos = handlePhotoPicker,
                onlineOverride = dependencies?.let { true },
            )
            DisposableEffect(activity, model, signInRequest) {
                onDispose {
                    // A null activity counts as not changing configuration, so the sign-in request
                    // is closed in that case too.
                    if (activity?.isChangingConfigurations != true) {
                        model.closeEuroEmailSignIn(signInRequest)
                    }
                }
            }
            // The screen reads the scope and the scheme access from these locals rather than from
            // parameters.
            CompositionLocalProvider(
                LocalFrameScope provides scope,
                LocalEuroSchemeAccess provides access,
            ) {
                // onReadGuide is passed as null when the content policy disallows the guide.
                EuroprotocolScreen(
                    onBack = onBack,
                    modifier = Modifier.fillMaxSize(),
                    onReadGuide = onReadGuide.takeIf { guideAllowed },
                    profileName = scope.account?.identity?.displayName,
                    incomingUrl = incoming?.raw,
                    unlockDraft = lock.unlock,
                    documentScanner = LocalPaperDocumentScanner.current,
                    lockEnabled = lock.enabled,
                    isCurrent = EuroprotocolIsCurrent(scope),
                    requestCamera = scope.permissions.camera,
                    incomingVisit = acceptanceVisit,
                    //  Null leaves the screen on its default storage root.
                    draftRoot = dependencies?.root,
                )
            }
            //  Only the sign-in request started by this screen is shown here.
            val pending = model.euroEmailSignIn.collectAsStateWithLifecycle().value
                ?.takeIf { signInRequest == it.requestId }
            if (pending != null) {
                // Dismissing the dialog closes only this screen's request id.
                EuroEmailSignInDialog(pending.state, model, signInRequest) {
                    model.closeEuroEmailSignIn(signInRequest)
                }
            }
        }
    }

    @Composable
    override fun RootEffects(scope: WiringScope, content: @Composable () -> Unit) {
        // Recreates the scanner and the reminder host wrapping for every scope generation.
        key(scope.generation) {
            val owner = rememberUpdatedState(scope)
            // The capture lambda resolves the scope when a capture starts, not when the adapter is
            // built, and maps null page entries to empty strings before returning them.
            val scanner = remember(scope.generation) {
                EuroDocumentScanAdapter(
                    //  The capture always reads the latest scope.
                    capture = { result ->
                        val current = owner.value
                        PaperDocumentScanCapture(
                            requestPermission = current.permissions.camera,
                            isCurrent = scannerScopeCheck(current),
                            onResult = { pages -> result(pages.map { it.orEmpty() }) },
                        )
                    },
                    recognize = ::scanDocumentBytes,
                    recognitionAvailable = false,
                )
            }
            // EuroprotocolAfterSignIn sits inside the provider, so the dialog's Europrotocol gets
            // the same scanner through LocalPaperDocumentScanner.
            val shownContent: @Composable () -> Unit = {
                CompositionLocalProvider(LocalPaperDocumentScanner provides scanner) {
                    content()
                    EuroprotocolAfterSignIn(scope)
                }
            }
            //  Without acceptance dependencies the content is wrapped by the reminder host.
            if (euroAcceptanceDependencies() == null) {
                // The reminder host receives the scope and the wrapped content.
                PapersReminderHost(scope, shownContent)
            } else {
                shownContent()
            }
        }
    }

    //  Shows the europrotocol in a secure dialog once a sign-in for the current
    //  generation asked for it, with the guide in a second dialog on top.
    @Composable
    private fun EuroprotocolAfterSignIn(scope: WiringScope) {
        // The model reports which generation asked for the europrotocol after sign-in.
        val requestedGeneration = scope.model.europrotocolAfterSignIn.collectAsStateWithLifecycle().value
        // Example: a request for generation 3 while the scope is at 4 shows nothing; a scope
        // without a handle also shows nothing.
        if (requestedGeneration != scope.generation || scope.handle == null) return
        val showGuide = rememberSaveable { mutableStateOf(false) }
        // SecureOn sets the secure window flag on both dialogs, so the platform blocks screenshots
        // and screen recording of them; full width lets the screen fill the window.
        val properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        )
        // Outside dismissal and the screen's back action both clear the request through the model.
        Dialog(
            onDismissRequest = { scope.model.closeEuroprotocolAfterSignIn(scope) },
            properties = properties,
        ) {
            // No incoming accident, so no guest visit is opened; the nested call still keys and
            // locks by itself.
            Europrotocol(scope, incoming = null, onReadGuide = { showGuide.value = true }) {
                scope.model.closeEuroprotocolAfterSignIn(scope)
            }
        }
        if (showGuide.value) {
            // Composed after the europrotocol dialog, so it appears above it.
            Dialog(
                onDismissRequest = { showGuide.value = false },
                properties = properties,
            ) {
                EuroprotocolGuideChapter(
                    modifier = Modifier.fillMaxSize(),
                    onBack = { showGuide.value = false },
                )
            }
        }
    }

    override fun onScopeExit(scope: WiringScope) {
        // Without records there is no draft to clear.
        val records = scope.records ?: return
        // onScopeExit is not suspending, so the cleanup runs in the model's view model scope.
        scope.model.viewModelScope.launch { clearPreviousGuestDraft(scope, records) }
    }

    /**
     * Runs sequentially: europrotocol data is erased first, and if that throws, papers data is not
     * erased.
     */
    override suspend fun purge(context: Context, accountId: String) {
        eraseDeletedAccountEuroprotocol(context, accountId)
        erasePapersAccount(context, accountId)
    }
}
