/*
 * Shows whether a vehicle-check consent is in force and lets the user revoke it. When a session is
 * present, a launched effect first shows the locally archived consent and then refreshes it from
 * the server through updateConsent. The revoke and retry buttons call the same helper from the
 * composable's coroutine scope. All three paths write the same busy, failure and consent holders,
 * which are rebuilt whenever the session instance changes.
 */
package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.GarageDesignHeader
import ru.rennono.inucar.ui.GarageDesignPage
import ru.rennono.inucar.ui.GarageLoadingSkeleton
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun VehicleCheckPrivacyScreen(
  session: VehicleCheckSession?,
  onBack: () -> Unit
) {
  var consent by remember(session) { mutableStateOf<VehicleCheckConsent?>(null) }
  // Busy starts true when a session exists, so the skeleton shows and the buttons stay disabled
  // until the effect's first server read finishes.
  var busy by remember(session) { mutableStateOf(session != null) }
  var failure by remember(session) { mutableStateOf<Int?>(null) }
  val scope = rememberCoroutineScope()
  LaunchedEffect(session) {
    if (session == null) return@LaunchedEffect
    try {
      consent = session.archive.consent()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // The archived consent is optional; the server read below still runs.
    }
    updateConsent(session, { busy = it }, { failure = it }, { consent = it }, false)
  }
  BackHandler(onBack = onBack)
  GarageDesignPage {
    GarageDesignHeader(R.string.garage_consent_privacy, onBack)
    InUCarCard(Modifier.fillMaxWidth()) {
      Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        horizontalAlignment = Alignment.Start
      ) {
        Text(stringResource(R.string.garage_consent_title), style = InUCarType.heading)
        val current = consent
        // A consent that has not loaded yet (null) counts as absent, just like one whose isCurrent
        // is false.
        val active = current != null && current.isCurrent
        Text(
          stringResource(if (active) R.string.garage_consent_active else R.string.garage_consent_absent),
          color = if (active) InUCarPalette.success else InUCarPalette.secondaryText,
          style = InUCarType.support
        )
        if (active) {
          TextButton(
            onClick = {
              scope.launch {
                updateConsent(session, { busy = it }, { failure = it }, { consent = it }, true)
              }
            },
            enabled = !busy
          ) {
            Text(
              stringResource(R.string.garage_consent_revoke),
              color = if (busy) InUCarPalette.disabledText else InUCarPalette.danger
            )
          }
        }
        if (session == null) {
          Text(stringResource(R.string.garage_consent_sign_in))
        }
        failure?.let { messageRes ->
          InUCarState(InUCarStateKind.Error, stringResource(messageRes))
          // Retry only re-reads consent. When a revoke fails, the consent is still active, so the
          // error shows without Retry and the revoke button itself is the way to try again.
          if (!active) {
            InUCarButton(
              stringResource(R.string.retry),
              {
                scope.launch {
                  updateConsent(session, { busy = it }, { failure = it }, { consent = it }, false)
                }
              },
              style = InUCarButtonStyle.Text,
              enabled = !busy
            )
          }
        }
        if (busy) {
          GarageLoadingSkeleton()
        }
      }
    }
  }
}

private suspend fun updateConsent(
  session: VehicleCheckSession?,
  setBusy: (Boolean) -> Unit,
  setFailure: (Int?) -> Unit,
  setConsent: (VehicleCheckConsent?) -> Unit,
  revoke: Boolean
) {
  // A null session returns before busy is touched. Busy already starts false for a null session,
  // so the screen stays idle.
  val target = session ?: return
  setBusy(true)
  setFailure(null)
  try {
    val next = if (revoke) target.client.changeConsent(false) else target.client.readConsent()
    // The archive write happens before setConsent. If either the server call or the save throws,
    // the displayed consent keeps its previous value and only the error message changes.
    target.archive.saveConsent(next)
    setConsent(next)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    setFailure(
      if (revoke) R.string.garage_consent_revoke_failed
      else R.string.garage_consent_failed
    )
  } finally {
    // Runs on success, failure and cancellation alike, so busy is always cleared and the buttons
    // are enabled again.
    setBusy(false)
  }
}
