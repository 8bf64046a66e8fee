/*
 * Shows the vehicle check screen for one purpose and drives starting a check, the consent sheet,
 * the attempt balance and deleting a check. In purchase mode the target comes from the VIN the
 * user types; in other modes it is the target passed in. The resolved target, the session's
 * records and the connection flags produce the screen records and whether a check may start. Most
 * UI state is keyed on the session, active target and vehicle id, so changing any of them discards
 * it. That state is shared with the content, the consent sheet's submitCheck call and the delete
 * dialog.
 */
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

/**
 * Queries are allowed only when showControls is true and offline is false. Starting also needs a
 * successful cache read and a non-null session. isLiveTarget and registrationFixture are only
 * passed through to the content and to submitCheck.
 */
@Composable
fun OpenVehicleCheckScreen(purpose: CheckPurpose, initialTarget: CheckTarget?, session: VehicleCheckSession?, showControls: Boolean, canSignIn: Boolean, onSignIn: () -> Unit, onLegacy: () -> Unit, onOpenReport: (String) -> Unit, onBack: () -> Unit, vehicleId: String? = null, vehicleDetails: CheckVehicleDetails? = null, offline: Boolean = false, cacheRead: Result<Unit> = Result.success(Unit), onRetryCache: () -> Unit = {}, isLiveTarget: suspend (CheckTarget) -> Boolean = { true }, registrationFixture: Boolean = false) {
    val isPurchase = purpose == CheckPurpose.purchase
    val vinState = rememberSaveable { mutableStateOf(initialTarget?.vin.orEmpty()) }
    // The third argument is always true here, so an empty VIN still goes through checkTarget and
    // is not replaced by initialTarget.
    val resolvedTarget = if (isPurchase) checkTarget(vinState.value, null, true) else initialTarget
    val records = session?.data?.records.orEmpty()
    val screenRecords = checkScreenRecords(records, resolvedTarget, purpose)
    val canQuery = showControls && !offline
    val cacheOk = canQuery && cacheRead.isSuccess
    // Stays false while session is null, whatever the target or records are.
    val canStart = session != null && canStartVehicleCheck(resolvedTarget, screenRecords, cacheOk, session.submitting)
    // Going offline turns activeTarget into null, which changes screenKey and resets every piece
    // of state keyed on it.
    val activeTarget = if (canQuery) resolvedTarget else null
    // Состояние ниже сбрасывается при смене сессии, цели проверки или машины.
    val screenKey = Triple(session, activeTarget, vehicleId)
    // screenKey is passed as identityAtStart and tripleState as latestIdentity. This lets the
    // submit code, after it suspends, compare the key it started with against the key currently on
    // screen.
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
    val pendingSubmit = remember(screenKey) { mutableStateOf<Int?>(null) }
    val submittedReportId = remember(screenKey) { mutableStateOf<String?>(null) }
    // Neither deleting nor deleteId is keyed on screenKey, and deleteId also survives recreation,
    // so a pending delete dialog persists across session or target changes.
    val deleting = remember { mutableStateOf(false) }
    val deleteId = rememberSaveable { mutableStateOf<String?>(null) }
    // Recreated as false whenever canQuery flips, then handed to confirmContent as its
    // delete-failure flag.
    val readyFlag = remember(canQuery) { mutableStateOf(false) }
    // При возврате на экран сбрасываем лимит, баланс и лист.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Turning limitReached off also restarts the balance effect below, which then returns
        // early.
        limitReached.value = false
        balance.value = null
        sheetVisible.value = false
    }
    LaunchedEffect(submittedReportId.value, screenRecords.current?.jobId) {
        // Vibrates once, when the current record's job id matches the report just submitted.
        // Clearing the id stops it firing again on later recompositions.
        if (submittedReportId.value != null && submittedReportId.value == screenRecords.current?.jobId) {
            submittedReportId.value = null
            feedback.performHapticFeedback(HapticFeedbackType.Confirm)
        }
    }
    LaunchedEffect(canQuery) {
        if (!canQuery) {
            // Closes any open delete dialog once querying stops. deleteId is saveable, so without
            // this the dialog could reappear later.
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
        OpenVehicleCheckScreenContent(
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
            vehicleDetails ?: CheckVehicleDetails(),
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
        // Runs each time limitReached becomes true for the current key. A key change cancels an
        // in-flight read.
        if (!canQuery || !limitReached.value || session == null) return@LaunchedEffect
        readingBalance.value = true
        balance.value = try {
            session.client.availableTryons()
        } catch (cause: Exception) {
            // Cancellation is rethrown so the coroutine stops. Any other failure leaves balance as
            // null, and finally always clears the loading flag.
            if (cause is CancellationException) throw cause
            null
        } finally {
            readingBalance.value = false
        }
    }
    // The sheet appears only while it is requested, controls are shown and a session exists.
    // consentAccepted is both its failed flag and submitCheck's consentFailure state.
    if (consentOpen.value && showControls && session != null) {
        VehicleCheckConsentSheet(
            busy = session.submitting,
            canAccept = canStart,
            failed = consentAccepted.value,
            offline = offline,
            onAccept = {
                submitCheck(
                    session = session,
                    target = resolvedTarget,
                    records = screenRecords,
                    connected = cacheOk,
                    haptic = feedback,
                    scope = scope,
                    purpose = purpose,
                    details = vehicleDetails ?: CheckVehicleDetails(),
                    identityAtStart = screenKey,
                    failure = pendingSubmit,
                    offlineFailure = sheetVisible,
                    consentFailure = consentAccepted,
                    askConsent = consentOpen,
                    latestTargetGuard = isLiveTargetState,
                    purchaseEntry = isPurchase,
                    latestIdentity = tripleState,
                    vin = vinState,
                    limitReached = limitReached,
                    readingBalance = readingBalance,
                    submittedReportId = submittedReportId,
                    acceptServiceConsent = true,
                )
            },
            onClose = { consentOpen.value = false },
        )
    }
    deleteId.value?.let { requestedId ->
        if (canQuery && session != null) {
            // While a delete is in progress, outside taps do not dismiss the dialog and Cancel is
            // disabled. The dialog also needs canQuery and a session, even when deleteId is set.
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

/** The delete dialog's confirm button: removes the check on the server and from the archive. */
@Composable
private fun confirmContent(
    deleteFailed: MutableState<Boolean>,
    scope: CoroutineScope,
    session: VehicleCheckSession,
    requestedId: String,
    deleteId: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            deleting.value = true
            deleteFailed.value = false
            scope.launch { deleteVehicleCheck(session, requestedId, deleteFailed, deleting, deleteId) }
        },
        enabled = !deleting.value,
    ) {
        Text(stringResource(R.string.delete))
    }
}
