/*
 * Renders the body of the vehicle check panel as a spaced column with these parts: a charge-rule
 * note, a connection banner, one main slot, a sign-in or no-target hint, and an error line. The
 * main slot is chosen in order: a loading state while a submission or record load runs, a limit
 * notice with an optional balance line once the limit is reached, and otherwise the start button.
 * A derived problem flag combines the offline parameter with the connection-lost state read
 * through isOffline, and it hides the loading, sign-in and error output. Pressing start hands the
 * inputs, including the shared mutable states, to submitCheck.
 */
package ru.rennono.inucar.feature.dossier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The MutableState parameters are never written here. Some are read through helpers (isOffline,
 * isLimitReached, isBalanceHidden, remainingBalance, failureCode), and the rest are only forwarded
 * to submitCheck.
 */
@Composable
internal fun ColumnScope.VehicleCheckColumnContent(
    offline: Boolean,
    session: VehicleCheckSession?,
    records: CheckScreenRecords,
    target: CheckTarget?,
    sessionExpired: Boolean,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    message: MutableState<Int?>,
    connectionLost: MutableState<Boolean>,
    cost: MutableState<Boolean>,
    reviewed: State<Triple<VehicleCheckSession?, CheckTarget?, String?>>,
    entitlement: Triple<VehicleCheckSession?, CheckTarget?, String?>,
    reportVisible: Boolean,
    commissionAccepted: MutableState<String>,
    purpose: CheckPurpose,
    details: CheckVehicleDetails,
    costFailed: MutableState<Boolean>,
    premiumActive: State<suspend (CheckTarget) -> Boolean>,
    limitReached: MutableState<Boolean>,
    hideBalance: MutableState<Boolean>,
    recentFailure: MutableState<String?>,
    startEnabled: Boolean,
    canLinkVehicle: Boolean,
    onLinkVehicle: () -> Unit,
    balance: MutableState<Int?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        Text(
            text = stringResource(R.string.garage_check_rule),
            color = InUCarPalette.secondaryText,
            style = InUCarType.label,
            modifier = Modifier.testTag("inucar-report-charge-rule"),
        )
        // While offline, the loading, sign-in and error messages are suppressed.
        val problem = offline || isOffline(connectionLost)
        // The banner is independent of the branches below, so when problem is true and a
        // submission is running, it is the only visible state in the main area.
        if (problem) {
            InUCarState(
                InUCarStateKind.Offline,
                stringResource(R.string.volna2_dossier_offline),
                message = stringResource(R.string.volna2_dossier_offline_retry),
            )
        }
        // Loading takes precedence over the limit notice and the start button. A null session
        // counts as not submitting, because the safe call yields null, which is not equal to true.
        if (session?.submitting == true || records.active) {
            if (!problem) {
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_check_loading), Modifier.testTag("inucar-open-check-loading"))
            }
        } else if (isLimitReached(limitReached)) {
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_check_limited), Modifier.testTag("inucar-open-check-limit"))
            // With the limit reached, the balance line has three outcomes: nothing when hidden,
            // the formatted amount when remainingBalance returns a value, or an unavailable text
            // when it returns null.
            if (isBalanceHidden(hideBalance)) {
                // The balance line is not shown.
            } else if (remainingBalance(balance) != null) {
                // remainingBalance is read a second time here, and checkNotNull throws if that
                // read gives null. This relies on both reads returning the same value.
                Text(stringResource(R.string.garage_check_balance, checkNotNull(remainingBalance(balance))), style = InUCarType.label)
            } else {
                Text(stringResource(R.string.garage_check_balance_unavailable), style = InUCarType.label)
            }
        } else {
            // The click lambda is remembered with every value it captures as a key, so a change to
            // any of them builds a new handler rather than keeping old captures. startEnabled only
            // disables the button; it stays on screen.
            InUCarButton(
                text = stringResource(R.string.garage_check_go),
                enabled = startEnabled,
                onClick = remember(
                    session,
                    target,
                    records,
                    sessionExpired,
                    haptics,
                    scope,
                    message,
                    connectionLost,
                    cost,
                    reviewed,
                    entitlement,
                    reportVisible,
                    commissionAccepted,
                    purpose,
                    details,
                    costFailed,
                    premiumActive,
                    limitReached,
                    hideBalance,
                    recentFailure,
                ) {
                    {
                        // The trailing false is passed positionally, and its meaning is defined by
                        // submitCheck.
                        submitCheck(
                            session,
                            target,
                            records,
                            sessionExpired,
                            haptics,
                            scope,
                            purpose,
                            details,
                            entitlement,
                            message,
                            connectionLost,
                            cost,
                            costFailed,
                            premiumActive,
                            reportVisible,
                            reviewed,
                            commissionAccepted,
                            limitReached,
                            hideBalance,
                            recentFailure,
                            false,
                        )
                    }
                },
                modifier = Modifier.testTag("inucar-report-start"),
            )
        }
        // The hints depend only on session and target, not on the main slot. A signed-out user can
        // therefore see the start button and the sign-in text together.
        if (session == null) {
            // Only the sign-in text is suppressed by problem. When offline, the link button still
            // appears if canLinkVehicle is true.
            if (!problem) {
                Text(
                    text = stringResource(R.string.garage_check_sign_in),
                    style = InUCarType.label,
                )
            }
            if (canLinkVehicle) {
                InUCarButton(
                    text = stringResource(R.string.garage_link_sync),
                    onClick = onLinkVehicle,
                    style = InUCarButtonStyle.Text,
                )
            }
        } else if (target == null && !reportVisible) {
            // Reached only with a session. A visible report hides this empty notice even when
            // there is no target.
            InUCarState(InUCarStateKind.Empty, stringResource(R.string.garage_check_no_target))
        }
        // Without an explicit message, a recent failure is reported once nothing is running.
        val resultFailed = records.recentFailure && !records.active && (session?.submitting != true)
        // An explicit code from message wins. Example: with message null, recentFailure true,
        // active false and no submission, the result is garage_check_failed; if active were true,
        // msg stays null and no error shows.
        val msg = failureCode(message) ?: if (resultFailed) R.string.garage_check_failed else null
        // Even a code from message is hidden while problem is true, so the error state never
        // stacks on the offline banner.
        if (msg != null && !problem) {
            InUCarState(InUCarStateKind.Error, stringResource(msg))
        }
    }
}
