package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.GarageDesignHeader
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.Modifier
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.fillMaxWidth
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
fun OpenVehicleCheckScreen(purpose: CheckPurpose, initialTarget: CheckTarget?, session: VehicleCheckSession?, showControls: Boolean, canSignIn: Boolean, onSignIn: () -> Unit, onLegacy: () -> Unit, onOpenReport: (String) -> Unit, onBack: () -> Unit, vehicleId: String? = null, vehicleDetails: CheckVehicleDetails? = null, offline: Boolean = false, cacheRead: Result<Unit> = Result.success(Unit), onRetryCache: () -> Unit = {}, isLiveTarget: suspend (CheckTarget) -> Boolean = { true }, registrationFixture: Boolean = false) {
    val isPurchase = purpose == CheckPurpose.purchase
    val vinState = rememberSaveable { mutableStateOf(initialTarget?.vin.orEmpty()) }
    // For a purchase check the target is rebuilt from the typed VIN on every recomposition.
    val resolvedTarget = if (isPurchase) checkTarget(vinState.value, null, true) else initialTarget
    val records = session?.data?.records.orEmpty()
    val screenRecords = checkScreenRecords(records, resolvedTarget, purpose)
    val canQuery = showControls && !offline
    val cacheOk = canQuery && cacheRead.isSuccess
    val canStart = session != null && canStartVehicleCheck(resolvedTarget, screenRecords, cacheOk, session.submitting)
    // Going offline or hiding controls makes this null, which changes screenKey and clears all
    // state keyed on it.
    val activeTarget = if (canQuery) resolvedTarget else null
    // Состояние ниже сбрасывается при смене сессии, цели проверки или машины.
    val screenKey = Triple(session, activeTarget, vehicleId)
    // Lets async work started from submit read the latest key after suspending, rather than the
    // one captured at launch.
    val tripleState = rememberUpdatedState(screenKey)
    val isLiveTargetState = rememberUpdatedState(isLiveTarget)
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val limitReached = remember(screenKey) { mutableStateOf(false) }
    val balance = remember(screenKey) { mutableStateOf<Int?>(null) }
    val readingBalance = remember(screenKey) { mutableStateOf(false) }
    val sheetVisible = remember(screenKey) { mutableStateOf(false) }
    // Лист согласия перед запуском проверки.
    val consentOpen = remember(screenKey) { mutableStateOf(false) }
    val consentAccepted = remember(screenKey) { mutableStateOf(false) }
    val pendingSubmit = remember(screenKey) { mutableStateOf<String?>(null) }
    val submittedReportId = remember(screenKey) { mutableStateOf<String?>(null) }
    // Plain remember, not keyed, so an in-flight deletion is still tracked when screenKey changes.
    val deleting = remember { mutableStateOf(false) }
    // Saveable, so a requested deletion survives configuration changes; the effect below drops it
    // when queries become unavailable.
    val deleteId = rememberSaveable { mutableStateOf<String?>(null) }
    // Resets whenever canQuery flips, for example on going offline and back.
    val readyFlag = remember(canQuery) { mutableStateOf(false) }
    // При возврате на экран сбрасываем лимит, баланс и лист.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        limitReached.value = false
        balance.value = null
        sheetVisible.value = false
    }
    // Keyed on both values so it reruns when either the submitted id or the current record's job
    // changes. Clearing the id makes the haptic confirmation fire once per submission.
    LaunchedEffect(submittedReportId.value, screenRecords.current?.jobId) {
        if (submittedReportId.value != null && submittedReportId.value == screenRecords.current?.jobId) {
            submittedReportId.value = null
            feedback.performHapticFeedback(HapticFeedbackType.Confirm)
        }
    }
    LaunchedEffect(canQuery) {
        if (!canQuery) {
            deleteId.value = null
        }
    }
    BackHandler(onBack = onBack)
    VehicleCheckPage(
        showOfficialLinks = canQuery,
        footer = {
            if (isPurchase) {
                InUCarButton(
                    text = stringResource(R.string.garage_legacy_title),
                    onClick = onLegacy,
                    style = InUCarButtonStyle.Text,
                )
            }
        },
    ) {
        screenContent(
            purpose,
            onBack,
            showControls,
            isPurchase,
            vinState,
            cacheRead,
            onRetryCache,
            session,
            canQuery,
            screenRecords,
            onOpenReport,
            deleteId,
            offline,
            resolvedTarget,
            cacheOk,
            feedback,
            scope,
            pendingSubmit,
            sheetVisible,
            consentAccepted,
            tripleState,
            screenKey,
            vehicleDetails,
            consentOpen,
            submittedReportId,
            isLiveTargetState,
            limitReached,
            readingBalance,
            canStart,
            canSignIn,
            onSignIn,
            balance,
            registrationFixture,
            readyFlag,
        )
    }
    // При исчерпанном лимите подгружаем оставшееся число попыток.
    LaunchedEffect(screenKey, limitReached.value) {
        // A balance is only worth reading after the limit was hit and while queries are possible.
        if (!canQuery || !limitReached.value || session == null) return@LaunchedEffect
        readingBalance.value = true
        // A failed read leaves balance null, the same as "not loaded yet".
        balance.value = try {
            session.client.availableTryons()
        } catch (cause: Exception) {
            // Catching Exception would also swallow coroutine cancellation. It is rethrown so the
            // load stops when screenKey or limitReached changes, instead of writing a stale
            // balance.
            if (cause is CancellationException) throw cause
            null
        } finally {
            readingBalance.value = false
        }
    }
    // Gated on showControls rather than canQuery, so the sheet can stay open offline; offline is
    // passed in for it.
    if (consentOpen.value && showControls && session != null) {
        VehicleCheckConsentSheet(
            busy = session.submitting,
            canAccept = canStart,
            failed = consentAccepted.value && pendingSubmit.value == CONSENT_FAILED,
            offline = offline,
            onAccept = {
                submit(
                    session = session,
                    resolvedTarget = resolvedTarget,
                    screenRecords = screenRecords,
                    cacheOk = cacheOk,
                    feedback = feedback,
                    scope = scope,
                    purpose = purpose,
                    vehicleDetails = vehicleDetails,
                    screenKey = screenKey,
                    pendingSubmit = pendingSubmit,
                    sheetVisible = sheetVisible,
                    consentAccepted = consentAccepted,
                    consentOpen = consentOpen,
                    isLiveTargetState = isLiveTargetState,
                    isPurchase = isPurchase,
                    tripleState = tripleState,
                    vinState = vinState,
                    limitReached = limitReached,
                    readingBalance = readingBalance,
                    submittedReportId = submittedReportId,
                    notificationPermissionGranted = true,
                )
            },
            onClose = { consentOpen.value = false },
        )
    }
    deleteId.value?.let { requestedId ->
        if (canQuery && session != null) {
            AlertDialog(
                onDismissRequest = { if (!deleting.value) deleteId.value = null },
                confirmButton = {
                    confirmContent(readyFlag, scope, session, requestedId, deleteId, deleting)
                },
                dismissButton = {
                    TextButton(onClick = { deleteId.value = null }, enabled = !deleting.value) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = {
                    Text(stringResource(R.string.delete))
                },
            )
        }
    }
}

/** Marks, in pendingSubmit, a start that failed on the consent step. */
private const val CONSENT_FAILED = "consent-failed"

/** The screen body: the VIN field (purchase), the states, the start button, the current record and the history. */
@Composable
private fun screenContent(
    purpose: CheckPurpose,
    onBack: () -> Unit,
    showControls: Boolean,
    isPurchase: Boolean,
    vinState: MutableState<String>,
    cacheRead: Result<Unit>,
    onRetryCache: () -> Unit,
    session: VehicleCheckSession?,
    canQuery: Boolean,
    screenRecords: CheckScreenRecords,
    onOpenReport: (String) -> Unit,
    deleteId: MutableState<String?>,
    offline: Boolean,
    resolvedTarget: CheckTarget?,
    cacheOk: Boolean,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    pendingSubmit: MutableState<String?>,
    sheetVisible: MutableState<Boolean>,
    consentAccepted: MutableState<Boolean>,
    tripleState: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
    screenKey: Triple<VehicleCheckSession?, CheckTarget?, String?>,
    vehicleDetails: CheckVehicleDetails?,
    consentOpen: MutableState<Boolean>,
    submittedReportId: MutableState<String?>,
    isLiveTargetState: State<suspend (CheckTarget) -> Boolean>,
    limitReached: MutableState<Boolean>,
    readingBalance: MutableState<Boolean>,
    canStart: Boolean,
    canSignIn: Boolean,
    onSignIn: () -> Unit,
    balance: MutableState<Int?>,
    registrationFixture: Boolean,
    readyFlag: MutableState<Boolean>,
) {
    GarageDesignHeader(purpose.title(), onBack)
    if (isPurchase && showControls) {
        OutlinedTextField(
            value = vinState.value,
            onValueChange = { vinState.value = cleanCheckVin(it) },
            modifier = Modifier.fillMaxWidth().testTag("inucar-report-vin-field"),
            label = { Text(stringResource(R.string.garage_vin)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, capitalization = KeyboardCapitalization.Characters),
        )
    }
    when {
        session == null && canSignIn -> {
            InUCarButton(stringResource(R.string.garage_check_sign_in), onSignIn, Modifier.testTag("inucar-open-check-sign-in"))
            return
        }
        session == null -> {
            InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_check_loading))
            return
        }
        offline -> InUCarState(
            InUCarStateKind.Offline,
            stringResource(R.string.volna2_dossier_offline),
            message = stringResource(R.string.volna2_dossier_offline_retry),
        )
        cacheRead.isFailure -> InUCarState(
            InUCarStateKind.Error,
            stringResource(R.string.dossier_cache_unavailable),
            action = InUCarStateAction(stringResource(R.string.retry), onRetryCache),
        )
        resolvedTarget == null -> InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_check_no_target))
    }
    if (limitReached.value) {
        InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_check_limited), Modifier.testTag("inucar-open-check-limit"))
        val left = balance.value
        Text(
            when {
                readingBalance.value -> stringResource(R.string.garage_check_loading)
                left != null -> stringResource(R.string.garage_check_balance, left)
                else -> stringResource(R.string.garage_check_balance_unavailable)
            },
            style = InUCarType.label,
        )
    }
    if (pendingSubmit.value == START_FAILED || screenRecords.recentFailure) {
        InUCarState(InUCarStateKind.Error, stringResource(R.string.garage_check_failed))
    }
    if (showControls) {
        Text(stringResource(R.string.garage_check_rule), style = InUCarType.support)
        InUCarButton(
            stringResource(R.string.garage_check_go),
            {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                pendingSubmit.value = null
                consentOpen.value = true
            },
            Modifier.testTag("inucar-open-check-start"),
            enabled = canStart && cacheOk,
        )
    }
    if (screenRecords.active) InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_check_loading))
    screenRecords.current?.let { ready ->
        InUCarButton(
            stringResource(R.string.garage_check_ready),
            { onOpenReport(ready.jobId) },
            Modifier.testTag("inucar-open-check-ready"),
            style = InUCarButtonStyle.Secondary,
        )
    }
    if (screenRecords.history.isNotEmpty()) {
        VehicleCheckHistory(
            screenRecords.history,
            showsTarget = isPurchase,
            onOpenReport = onOpenReport,
            onRemove = if (canQuery) { id -> deleteId.value = id } else null,
        )
    }
}

/** Marks, in pendingSubmit, a start that failed. */
private const val START_FAILED = "start-failed"

/**
 * Starts the check after the consent sheet: consent first (accepting it when the user did), then
 * the start itself; the outcome only lands while the screen still shows the same session, target
 * and vehicle.
 */
private fun submit(
    session: VehicleCheckSession,
    resolvedTarget: CheckTarget?,
    screenRecords: CheckScreenRecords,
    cacheOk: Boolean,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    purpose: CheckPurpose,
    vehicleDetails: CheckVehicleDetails?,
    screenKey: Triple<VehicleCheckSession?, CheckTarget?, String?>,
    pendingSubmit: MutableState<String?>,
    sheetVisible: MutableState<Boolean>,
    consentAccepted: MutableState<Boolean>,
    consentOpen: MutableState<Boolean>,
    isLiveTargetState: State<suspend (CheckTarget) -> Boolean>,
    isPurchase: Boolean,
    tripleState: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
    vinState: MutableState<String>,
    limitReached: MutableState<Boolean>,
    readingBalance: MutableState<Boolean>,
    submittedReportId: MutableState<String?>,
    notificationPermissionGranted: Boolean,
) {
    val target = resolvedTarget ?: return
    if (!canStartVehicleCheck(target, screenRecords, cacheOk, session.submitting)) return
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    fun current() = tripleState.value == screenKey &&
        (!isPurchase || checkTarget(vinState.value, null, true) == target)
    scope.launch {
        pendingSubmit.value = null
        val outcome = try {
            session.submit(
                target = target,
                purpose = purpose,
                vehicle = vehicleDetails ?: CheckVehicleDetails(),
                accepting = true,
                onAuthorized = { consentAccepted.value = true },
                canSend = { isLiveTargetState.value(target) },
                targetIsCurrent = ::current,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            if (current()) pendingSubmit.value = START_FAILED
            return@launch
        }
        if (!current()) return@launch
        when (outcome) {
            CheckStartOutcome.Obsolete -> Unit
            CheckStartOutcome.ConsentFailed -> pendingSubmit.value = CONSENT_FAILED
            CheckStartOutcome.ConsentRequired -> consentOpen.value = true
            is CheckStartOutcome.Started -> {
                consentOpen.value = false
                sheetVisible.value = false
                limitReached.value = outcome.reply.status == "limited"
                if (limitReached.value) readingBalance.value = true
                if (outcome.reply.check == null && !limitReached.value) pendingSubmit.value = START_FAILED
                submittedReportId.value = outcome.reply.check?.jobId
            }
        }
    }
}

/** The delete dialog's confirm button: removes the check on the server and from the archive. */
@Composable
private fun confirmContent(
    readyFlag: MutableState<Boolean>,
    scope: CoroutineScope,
    session: VehicleCheckSession,
    requestedId: String,
    deleteId: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            deleting.value = true
            scope.launch {
                try {
                    session.remove(requestedId)
                    deleteId.value = null
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    readyFlag.value = false
                } finally {
                    deleting.value = false
                }
            }
        },
        enabled = !deleting.value,
    ) {
        Text(stringResource(R.string.delete))
    }
}
