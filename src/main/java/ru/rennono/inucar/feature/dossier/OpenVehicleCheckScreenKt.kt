/*
 * Runs the start of a vehicle check from the check screen and writes its result into Compose
 * states owned by the caller. submitCheck first checks its preconditions and plays haptic
 * feedback, then launches a coroutine. The coroutine clears earlier errors, calls session.submit
 * with callbacks, and maps the returned outcome or thrown exception onto the failure, consent,
 * limit, balance and report-id states. OpenVehicleCheckSubmit.current decides whether a finished
 * request still belongs to what the screen shows. It compares an identity snapshot taken at submit
 * time, and on purchase entry the typed VIN, against the latest values.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R

// Small state getters and setters for the check screen, and the submit routine that starts a
// vehicle check in a coroutine and routes its outcome into those states.
private fun getVin(state: MutableState<String>) = state.value

/**
 * Each accessor only reads or writes the value of the state passed in. Compose recomposes readers
 * of a MutableState after a write.
 */
private fun setLimitReached(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isLimitReached(state: MutableState<Boolean>) = state.value

private fun getFailureMessage(state: MutableState<Int?>) = state.value

private fun getReadingBalance(state: MutableState<Boolean>) = state.value

private fun setReadingBalance(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOfflineFailure(state: MutableState<Boolean>) = state.value

private fun setOfflineFailure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAskConsent(state: MutableState<Boolean>) = state.value

private fun setAskConsent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConsentFailure(state: MutableState<Boolean>) = state.value

private fun setConsentFailure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFailure(state: MutableState<Int?>) = state.value

private fun getSubmittedReportId(state: MutableState<String?>) = state.value

private fun setSubmittedReportId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setFailure(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readIdentity(state: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>) = state.value

internal fun isOffline(state: MutableState<Boolean>) = state.value

internal fun isBalanceHidden(state: MutableState<Boolean>) = state.value

internal fun remainingBalance(state: MutableState<Int?>) = state.value

internal fun failureCode(state: MutableState<Int?>) = state.value

internal object OpenVehicleCheckSubmit {
    /**
     * Returns true only when the latest identity triple equals the snapshot. When purchaseEntry is
     * true, checkTarget on the current VIN, called with null and true, must also equal target.
     * When purchaseEntry is false, the VIN is not consulted.
     */
    fun current(
        identityAtStart: Triple<VehicleCheckSession?, CheckTarget?, String?>,
        purchaseEntry: Boolean,
        target: CheckTarget,
        latestIdentity: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
        vin: MutableState<String>,
    ) = readIdentity(latestIdentity) == identityAtStart &&
        (!purchaseEntry || checkTarget(getVin(vin), null, true) == target)
}

// Starts a vehicle check in a coroutine and routes its outcome into the screen states.
internal fun submitCheck(
    session: VehicleCheckSession?,
    target: CheckTarget?,
    records: CheckScreenRecords,
    connected: Boolean,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    purpose: CheckPurpose,
    details: CheckVehicleDetails,
    identityAtStart: Triple<VehicleCheckSession?, CheckTarget?, String?>,
    failure: MutableState<Int?>,
    offlineFailure: MutableState<Boolean>,
    consentFailure: MutableState<Boolean>,
    askConsent: MutableState<Boolean>,
    latestTargetGuard: State<suspend (CheckTarget) -> Boolean>,
    purchaseEntry: Boolean,
    latestIdentity: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
    vin: MutableState<String>,
    limitReached: MutableState<Boolean>,
    readingBalance: MutableState<Boolean>,
    submittedReportId: MutableState<String?>,
    acceptServiceConsent: Boolean
) {
    // Returns before any haptic feedback or coroutine when session or target is null, or when
    // canStartVehicleCheck refuses for these records, this connectivity and the session's
    // submitting flag.
    if (session == null || target == null || !canStartVehicleCheck(target, records, connected, session.submitting)) return
    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
    scope.launch {
        // The check is still current while the screen identity is unchanged and, on purchase
        // entry, while the typed VIN still resolves to the same target.
        fun current() = OpenVehicleCheckSubmit.current(identityAtStart, purchaseEntry, target, latestIdentity, vin)

        // Clears the errors from an earlier attempt before the request suspends, so they are not
        // shown while the new attempt runs.
        setFailure(failure, null)
        setOfflineFailure(offlineFailure, false)
        setConsentFailure(consentFailure, false)
        try {
            // canSend reads latestTargetGuard.value when submit invokes it, so the newest guard is
            // used rather than one captured when submitCheck was called. targetIsCurrent lets
            // submit apply the same currency test itself.
            val outcome = session.submit(
                target = target,
                purpose = purpose,
                vehicle = details,
                accepting = acceptServiceConsent,
                onAuthorized = { setAskConsent(askConsent, false) },
                canSend = { latestTargetGuard.value(target) },
                targetIsCurrent = ::current
            )
            // Drops the outcome if the identity or VIN changed while submit was suspended, so an
            // older request does not overwrite state belonging to a newer one.
            if (!current()) return@launch
            when (outcome) {
                CheckStartOutcome.Obsolete -> Unit
                // When consent was being accepted, the failure shows through the consentFailure
                // flag. Otherwise it becomes the generic consent-failed message.
                CheckStartOutcome.ConsentFailed -> if (acceptServiceConsent) {
                    setConsentFailure(consentFailure, true)
                } else {
                    setFailure(failure, R.string.garage_consent_failed)
                }
                CheckStartOutcome.ConsentRequired -> setAskConsent(askConsent, true)
                is CheckStartOutcome.Started -> {
                    setAskConsent(askConsent, false)
                    // With status "limited" and check null, limitReached and readingBalance become
                    // true, no failure message is set and the report id becomes null. With any
                    // other status and check null, the start-failed message is set instead.
                    setLimitReached(limitReached, outcome.reply.status == "limited")
                    if (isLimitReached(limitReached)) setReadingBalance(readingBalance, true)
                    if (outcome.reply.check == null && !isLimitReached(limitReached)) {
                        setFailure(failure, R.string.garage_check_start_failed)
                    }
                    // This runs for every Started outcome, so a reply without a check clears any
                    // earlier report id.
                    setSubmittedReportId(submittedReportId, outcome.reply.check?.jobId)
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating, instead of being shown as a
            // start failure by the generic handler below.
            throw cancelled
        } catch (error: Exception) {
            // Unlike current(), only the identity triple is compared here, not the VIN.
            if (readIdentity(latestIdentity) != identityAtStart) return@launch
            setAskConsent(askConsent, false)
            // UnknownHostException or NoRouteToHostException sets only the offline flag. Any other
            // exception, for example an IOException, leaves offline false and sets the
            // start-failed message.
            setOfflineFailure(
                offlineFailure,
                error is UnknownHostException || error is NoRouteToHostException
            )
            if (!isOfflineFailure(offlineFailure)) {
                setFailure(failure, R.string.garage_check_start_failed)
            }
        }
    }
}

private fun isSubmitting(state: MutableState<Boolean>) = state.value

/**
 * Callers use this and setConfirmed to write their own states; it has no side effect beyond the
 * write.
 */
internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReportText(state: MutableState<String>) = state.value

private fun isConfirmed(state: MutableState<Boolean>) = state.value

internal fun setConfirmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
