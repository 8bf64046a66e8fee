package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.time.Instant
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.settings.StudioBackupScreen
import ru.rennono.inucar.feature.studiowork.settings.urgentStudioArchive
import ru.rennono.inucar.feature.tryon.isTryOnLabDebug
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.SignInState
import ru.rennono.inucar.ui.VehicleEditScreen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Shows one profile destination at a time. Each sub-screen branch below returns early, so only the
 * home layout reaches the Column.
 */
@Composable
fun ProfileScreen(
    screen: Screen,
    model: InUCarViewModel,
    versionName: String?,
    onEditorDirty: (Boolean) -> Unit,
    inlineTelegram: SignInState?,
    onStartTelegram: () -> Unit,
    restoreVehicleFocus: Boolean,
    onVehicleFocusRestored: () -> Unit,
    registerRootAction: ((() -> Unit)?) -> Unit,
) {
    val context = LocalContext.current
    val appLanguage = AppLanguage.forConfiguration(LocalConfiguration.current)
    // Saveable, so the open sub-screen survives recreation. The diagnostics and pending flags use
    // plain remember and reset instead.
    var destination by rememberSaveable { mutableStateOf(ProfileDestination.Home) }
    val scrollState = rememberScrollState()
    var diagnosticsVisible by remember { mutableStateOf(false) }
    var vehicleActionPending by remember { mutableStateOf(false) }
    var returnFromEditor by rememberSaveable { mutableStateOf(false) }
    val actionRecords = LocalAccountRecords.current
    // Without a frame scope from the composition, a scope is wired from the model for this screen
    // and its records.
    val profileScope = LocalFrameScope.current
        ?: model.wiringScope(screen, actionRecords)
    val profile = screen as? Screen.Account
    val garage = profile?.garage ?: GarageContent.Loading

    // Wrapped in rememberUpdatedState so the registered root action always sees the current
    // destination and diagnosticsVisible, without being registered again.
    val claimRoot by rememberUpdatedState<() -> Unit> {
        destination = destination.onReselect(diagnosticsVisible)
    }
    val currentRegisterRootAction by rememberUpdatedState(registerRootAction)
    // Keyed on Unit, so registration happens once per entry into composition. Passing null on
    // dispose unregisters it, so a stale lambda can't write to a disposed state.
    DisposableEffect(Unit) {
        currentRegisterRootAction { claimRoot() }
        onDispose { currentRegisterRootAction(null) }
    }

    if (destination == ProfileDestination.FreeTryons) {
        ProfileTryonGuide(
            onBack = { destination = ProfileDestination.Home },
        )
        return
    }
    if (destination == ProfileDestination.Notifications) {
        ProfileNotificationsScreen(
            accountScreen = screen,
            onOpenSignIn = model::openSignIn,
            onBack = { destination = ProfileDestination.Home },
        )
        return
    }
    // The editor needs records. Without them the destination stays AddVehicle, but composition
    // falls through to the home layout.
    if (destination == ProfileDestination.AddVehicle && actionRecords != null) {
        VehicleEditScreen(
            records = actionRecords,
            vehicle = null,
            accountId = "",
            onDismiss = {
                onEditorDirty(false)
                returnFromEditor = true
                destination = ProfileDestination.Home
            },
            onEditorDirty = onEditorDirty,
            onSave = { vehicle ->
                onEditorDirty(false)
                model.saveVehicle(profileScope, vehicle)
                destination = ProfileDestination.Home
            },
        )
        return
    }
    if (destination == ProfileDestination.Language) {
        val accountId = profile?.handle?.accountId
        ProfileLanguageScreen(
            accountId = accountId,
            onBack = { destination = ProfileDestination.Home },
        )
        return
    }

    // A failed or pending logout keeps the settings screen open.
    if (destination == ProfileDestination.Settings || screen is Screen.LogoutFailed || screen == Screen.SigningOut) {
        ProfileSettingsScreen(
            screen = screen,
            model = model,
            applicationVersion = versionName,
            onBack = { destination = ProfileDestination.Home },
        )
        return
    }

    val openFreeTryons = { destination = ProfileDestination.FreeTryons }
    val openNotifications = { destination = ProfileDestination.Notifications }
    val openSettings = { destination = ProfileDestination.Settings }
    val vehicleFocus = remember { FocusRequester() }
    val vehiclePosition = remember { BringIntoViewRequester() }
    // True either when the caller asks for focus restoration or when the editor was just
    // dismissed.
    val returningToVehicle = restoreVehicleFocus || returnFromEditor
    val offlineLocal = profile?.offlineLocal == true
    // && binds tighter than ||. Offline accounts count as ready at once; online ones need records
    // and a Ready garage.
    val vehicleReady = screen is Screen.Account &&
        (offlineLocal || actionRecords != null && garage is GarageContent.Ready)

    // Coming back from the vehicle editor moves focus to the garage card once it is shown.
    LaunchedEffect(returningToVehicle, vehicleReady, offlineLocal) {
        // vehicleReady is a key, so a request made while the garage is loading is held until it
        // becomes Ready. Clearing returnFromEditor and reporting back stop the request from firing
        // again.
        if (returningToVehicle && vehicleReady) {
            vehicleFocus.requestFocus()
            vehiclePosition.bringIntoView()
            returnFromEditor = false
            onVehicleFocusRestored()
        }
    }
    // The same modifier goes to either the offline profile or the garage section. Only one of them
    // is composed, so there is a single focus target.
    val vehicleModifier = Modifier
        .focusRequester(vehicleFocus)
        .bringIntoViewRequester(vehiclePosition)

    Column(
        modifier = Modifier
            .widthIn(max = InUCarLayout.contentMaxWidth)
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(InUCarSpacing.pageInset),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.profile_title),
            Modifier.semantics { heading() },
            style = InUCarType.display,
        )
        when (screen) {
            Screen.Starting -> InUCarCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                    ProfileStatus(R.string.profil_checking_sign_in)
                    InUCarState(
                        kind = InUCarStateKind.Loading,
                        message = stringResource(R.string.profil_restoring),
                    )
                    ContinueLocally(model = model)
                }
            }
            Screen.RestoreFailed -> {
                ContinueLocally(model = model)
                InUCarCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                        InUCarState(
                            kind = InUCarStateKind.Error,
                            message = stringResource(R.string.profil_restore_unavailable),
                            detail = stringResource(R.string.profil_restore_status_unknown),
                        )
                        ProfileNote(R.string.profil_unavailable_note)
                        InUCarButton(
                            text = stringResource(R.string.profil_try_again),
                            onClick = model::openSignIn,
                            style = InUCarButtonStyle.Secondary,
                        )
                    }
                }
            }
            is Screen.Guest -> GuestProfile(
                guest = screen,
                model = model,
                signInState = inlineTelegram,
                onStartTelegram = onStartTelegram,
                onOpenTryons = openFreeTryons,
                onOpenNotifications = openNotifications,
            )
            is Screen.Account -> if (screen.offlineLocal) {
                OfflineProfile(screen, actionRecords, garage, model, openNotifications, vehicleModifier)
            } else {
                val feedback = LocalHapticFeedback.current
                // Null while records are missing or the garage isn't Ready, the same condition the
                // AddVehicle branch above needs. The lambda also hides diagnostics before
                // switching.
                val onAddVehicle: (() -> Unit)? = if (actionRecords != null && garage is GarageContent.Ready) {
                    {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        diagnosticsVisible = false
                        destination = ProfileDestination.AddVehicle
                    }
                } else {
                    null
                }
                InUCarCard(Modifier.fillMaxWidth()) {
                    ProfileGarageSection(
                        actionRecords,
                        garage,
                        screen,
                        appLanguage,
                        vehicleModifier,
                        onAddVehicle,
                        model,
                        diagnosticsVisible,
                        vehicleActionPending,
                    )
                }
                screen.studioArchive?.let { archiveAt ->
                    val store = remember(screen.handle, context, actionRecords) {
                        StudioBookStore(
                            context.filesDir,
                            screen.handle.accountId,
                            actionRecords?.takeIf { it.accountId == screen.handle.accountId },
                            context.cacheDir,
                        )
                    }
                    // The archive day is taken in the device zone, so the same instant can fall on
                    // a different calendar day east or west of UTC.
                    val zone = ZoneId.systemDefault()
                    val date = archiveAt.atZone(zone).toLocalDate()
                    val archiveDay = appLanguage.dayMonth(date)
                    // When urgent, the archive date is drawn in the danger color.
                    val urgent = urgentStudioArchive(archiveAt, Instant.now(), zone)
                    InUCarCard(Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.profil_studio_archive, archiveDay),
                            color = if (urgent) InUCarPalette.danger else InUCarPalette.primaryText,
                        )
                        StudioBackupScreen(store, R.string.swb_archive_copy)
                    }
                }
                // Clicking turns regular mode off, after which this row is no longer shown.
                if (screen.studio != null && screen.studioRegularMode) {
                    InUCarCard(Modifier.fillMaxWidth()) {
                        ProfileMenuRow(
                            title = stringResource(R.string.profil_studio_mode),
                            onClick = { model.setStudioRegularMode(false) },
                            subtitle = stringResource(
                                if (screen.studio.hasFinance) R.string.profil_studio_orders_finance
                                else R.string.profil_studio_orders,
                            ),
                        )
                    }
                }
                AccountMenu(openFreeTryons, openNotifications, openSettings)
            }
            is Screen.LogoutFailed, Screen.SigningOut -> Unit
        }

        if (screen is Screen.Guest || screen == Screen.RestoreFailed || offlineLocal) {
            ProfileLanguageGroup({ destination = ProfileDestination.Language })
            ProfileAboutGroup(versionName)
        }
        // && binds tighter than ||. Offline accounts always get the settings row; guests only when
        // isTryOnLabDebug is true.
        if (offlineLocal || screen is Screen.Guest && isTryOnLabDebug(context)) {
            InUCarCard(Modifier.fillMaxWidth()) {
                ProfileMenuRow(
                    title = stringResource(R.string.profil_settings),
                    onClick = openSettings,
                )
            }
        }
    }
}
