/*
 * Builds a test-fixture version of the vehicle check flow and picks one of three screens from two
 * pieces of saved state. The open-check screen sets `fixtureRecordId` or `legacyVisible`, and each
 * screen's back action clears its own flag. `rememberVehicleCheckFixture` gives the session a
 * storage directory under `noBackupFilesDir`, named by an id kept across recreation.
 */
package ru.rennono.inucar.feature.dossier

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.UUID

// Fixture entry screen: picks the fixture mode and purpose from debug flags and shows
// the check result, the legacy VIN report, or the open-check screen.
@Composable
fun LocalVehicleCheckFixture(onBack: () -> Unit) {
    val context = LocalContext.current
    // The flags are checked in order and the first match wins, so if several are set, offline
    // beats limit and limit beats pending.
    val mode = when {
        garageDebugEntry(context, "ui-test-vehicle-report-queue-offline") -> VehicleCheckFixtureMode.Offline
        garageDebugEntry(context, "ui-test-vehicle-report-queue-limit") -> VehicleCheckFixtureMode.Limited
        garageDebugEntry(context, "ui-test-vehicle-report-queue-pending") -> VehicleCheckFixtureMode.Pending
        else -> VehicleCheckFixtureMode.Ready
    }
    val purpose = if (garageDebugEntry(context, "ui-test-vehicle-report-queue-databases")) {
        CheckPurpose.databases
    } else {
        CheckPurpose.purchase
    }
    val session = rememberVehicleCheckFixture(mode)
    val holder = rememberSaveableStateHolder()
    var legacyVisible by rememberSaveable { mutableStateOf(false) }
    var fixtureRecordId by rememberSaveable { mutableStateOf<String?>(null) }
    // The record is looked up again from the saved id on every recomposition. If `readyReport`
    // yields null, the `when` falls through to the legacy or open-check branch.
    val fixtureRecord = fixtureRecordId?.let { recordId -> session.data.readyReport(recordId) }
    // Keyed on `session`, so a new session instance cancels this effect and starts it again.
    LaunchedEffect(session) { session.followChecks() }

    when {
        // The report branch is checked before the legacy flag, so an open report wins over the
        // legacy screen.
        fixtureRecord != null -> VehicleCheckResultScreen(
            record = fixtureRecord,
            showLinks = mode != VehicleCheckFixtureMode.Offline,
            archive = session.archive,
            registrationFixture = true,
            onBack = { fixtureRecordId = null },
        )
        legacyVisible -> LegacyVinReportScreen(
            session = session,
            localArchiveOnly = mode == VehicleCheckFixtureMode.Offline,
            onBack = { legacyVisible = false },
        )
        else -> holder.SaveableStateProvider(purpose.name) {
            OpenVehicleCheckScreen(
                purpose = purpose,
                initialTarget = CheckTarget("TESTCAR2026000001"),
                session = session,
                showControls = true,
                canSignIn = false,
                onSignIn = {},
                onLegacy = { legacyVisible = true },
                onOpenReport = { fixtureRecordId = it },
                onBack = onBack,
                offline = mode == VehicleCheckFixtureMode.Offline,
                registrationFixture = true,
            )
        }
    }
}

@Composable
fun rememberVehicleCheckFixture(mode: VehicleCheckFixtureMode): VehicleCheckSession {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Null when there is no activity or the intent lacks the extra.
    val requestId = activity?.intent?.getStringExtra("vehicle-check-fixture-id")
    // A missing or malformed id from the intent falls back to a fresh random one.
    val fixtureId = rememberSaveable(requestId) {
        (requestId?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() ?: UUID.randomUUID() }
            ?: UUID.randomUUID()).toString()
    }
    // Because `fixtureId` is saveable, recreation reuses the same directory.
    val root = context.noBackupFilesDir
        .resolve("vehicle-check-ui-fixtures")
        .resolve(fixtureId)
    // A new fixture is built only when the directory or mode changes.
    val fixture = remember(root, mode) { VehicleCheckFixture(root, mode) }
    return remember(fixture) { fixture.session() }
}
