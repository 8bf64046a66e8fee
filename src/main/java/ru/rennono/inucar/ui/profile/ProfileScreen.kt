/*
 * Builds the profile tab in Compose, choosing by the current Screen and a saved ProfileDestination
 * between full-screen subpages and a scrolling home column for the starting, restore-failed,
 * guest, online-account and offline-account states. ProfileScreen owns the destination and flags,
 * and registers a root action that the host can call while the screen is shown. For a signed-in
 * online account the garage card runs ProfileGarageSection, then profileScreenCardContent, then
 * ProfileVehicleIdentity and ProfileVehicleIdentityContent, which lay out the photo or avatar and
 * the names. Tapping an existing vehicle goes through onOpenVehicle, which guards against repeated
 * taps and launches runVehicleOpen; that coroutine reads local records and resets the opening and
 * error flags it shares with the card. Returning from the vehicle editor sends focus back to the
 * vehicle card and scrolls it into view.
 */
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
import ru.rennono.inucar.ui.decodeGaragePhoto
import kotlinx.coroutines.flow.map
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
import ru.rennono.inucar.ui.rememberRegistrationNumber
import ru.rennono.inucar.ui.wiring.rememberPhotoRecognition
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.UiError
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.wiring.WiringScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import ru.rennono.inucar.feature.account.rememberTelegramAvailability
import ru.rennono.inucar.ui.AuthStep
import ru.rennono.inucar.ui.ErrorText
import ru.rennono.inucar.ui.TelegramSignInStatus
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarThumbnailRow
import ru.rennono.inucar.feature.garage.formattedOwnerPlate
import ru.rennono.inucar.ui.vehicleName
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import ru.rennono.inucar.ui.design.InUCarMediaSkeleton
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import android.content.Intent
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.catch
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.ui.VehiclePhoto
import ru.rennono.inucar.ui.shell.LocalShellDetailCanvas
import ru.rennono.inucar.ui.shell.ShellCanvas
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.coroutines.cancellation.CancellationException
import ru.rennono.inucar.data.toVehicle

/**
 * Entry point of the profile tab. It composes at most one full-screen destination and returns
 * early; otherwise it builds the home column. The checks run in a fixed order: try-on guide,
 * notifications, add vehicle, language, then settings. A pending or failed logout forces settings
 * even when the destination is Home.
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
    // Saved with rememberSaveable, so the open subpage survives recreation; each subpage's back
    // action resets it to Home.
    var destination by rememberSaveable { mutableStateOf(ProfileDestination.Home) }
    val scrollState = rememberScrollState()
    // Set only to false here, when the add-vehicle action fires; while true the garage card also
    // shows the checking-sign-in status and it is passed to onReselect.
    var diagnosticsVisible by remember { mutableStateOf(false) }
    // Passed down unchanged; while true ProfileGarageSection offers no open or add callback.
    var vehicleActionPending by remember { mutableStateOf(false) }
    // Set when the add-vehicle editor is cancelled and cleared once focus has been restored to the
    // vehicle card, so focus returns even when the host did not ask for it.
    var returnFromEditor by rememberSaveable { mutableStateOf(false) }
    val actionRecords = LocalAccountRecords.current
    // The frame scope from the composition wins; if there is none, the model builds a scope from
    // the screen and the account records. This scope is used for photo recognition and for saving
    // a new vehicle.
    val profileScope = LocalFrameScope.current
        ?: model.wiringScope(screen, actionRecords)
    val profile = screen as? Screen.Account
    // Non-account screens read as Loading, so the garage checks below simply fail for them.
    val garage = profile?.garage ?: GarageContent.Loading

    // rememberUpdatedState keeps the latest lambda, so the registered action always reads the
    // current destination and diagnostics flag rather than those from the first composition.
    val claimRoot by rememberUpdatedState<() -> Unit> {
        destination = destination.onReselect(diagnosticsVisible)
    }
    val currentRegisterRootAction by rememberUpdatedState(registerRootAction)
    // Keyed on Unit, so registration happens once per entry into composition; the wrapper calls
    // claimRoot through the updated state, and disposal unregisters by passing null.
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
            screen = screen,
            onSignIn = model::openSignIn,
            onBack = { destination = ProfileDestination.Home },
        )
        return
    }
    // The add-vehicle editor needs account records; without them the destination falls through to
    // the home column below.
    if (destination == ProfileDestination.AddVehicle && actionRecords != null) {
        VehicleEditScreen(
            local = actionRecords,
            vehicle = null,
            registration = rememberRegistrationNumber(actionRecords, null) ?: return,
            onCancel = {
                onEditorDirty(false)
                returnFromEditor = true
                destination = ProfileDestination.Home
            },
            onDirtyChange = onEditorDirty,
            recognition = rememberPhotoRecognition(profileScope).let { remember(it) { VehicleRecognitionGateway.forGarage(it) } },
            onSaved = { vehicle ->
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
            versionName = versionName,
            onBack = { destination = ProfileDestination.Home },
        )
        return
    }

    val openFreeTryons = { destination = ProfileDestination.FreeTryons }
    val openNotifications = { destination = ProfileDestination.Notifications }
    val openSettings = { destination = ProfileDestination.Settings }
    val vehicleFocus = remember { FocusRequester() }
    val vehiclePosition = remember { BringIntoViewRequester() }
    // Focus goes back to the vehicle card either when the host asks for it or after a local editor
    // cancel.
    val returningToVehicle = restoreVehicleFocus || returnFromEditor
    val offlineLocal = profile?.offlineLocal == true
    // && binds tighter than ||, so this reads as an account screen that is either offline, or has
    // records and a Ready garage; before that the vehicle card may not exist to receive focus.
    val vehicleReady = screen is Screen.Account &&
        (offlineLocal || actionRecords != null && garage is GarageContent.Ready)

    // Coming back from the vehicle editor moves focus to the garage card once it is shown.
    LaunchedEffect(returningToVehicle, vehicleReady, offlineLocal) {
        // The effect restarts whenever one of its keys changes, so it acts only on the first run
        // where both conditions hold. bringIntoView suspends until scrolling ends, and the flags
        // are cleared only after that.
        if (returningToVehicle && vehicleReady) {
            vehicleFocus.requestFocus()
            vehiclePosition.bringIntoView()
            returnFromEditor = false
            onVehicleFocusRestored()
        }
    }
    // One modifier is shared by both paths: the online identity card and the offline row or
    // continue button attach it to whichever element should receive focus.
    val vehicleModifier = Modifier
        .focusRequester(vehicleFocus)
        .bringIntoViewRequester(vehiclePosition)

    // widthIn caps the column on wide screens before fillMaxSize, and verticalScroll comes before
    // padding so the inset scrolls with the content.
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
            // While the session is being restored, the user can still continue locally.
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
            // The screen cannot tell whether restore succeeded, so it offers both local use and a
            // retry that calls model.restore.
            Screen.RestoreFailed -> {
                ContinueLocally(model = model)
                InUCarCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                        InUCarState(
                            kind = InUCarStateKind.Error,
                            title = stringResource(R.string.profil_restore_unavailable),
                            message = stringResource(R.string.profil_restore_status_unknown),
                        )
                        ProfileNote(R.string.profil_unavailable_note)
                        InUCarButton(
                            text = stringResource(R.string.profil_try_again),
                            onClick = model::restore,
                            style = InUCarButtonStyle.Secondary,
                        )
                    }
                }
            }
            is Screen.Guest -> GuestProfile(
                screen = screen,
                model = model,
                signIn = inlineTelegram,
                onStartTelegram = onStartTelegram,
                onOpenGuide = openFreeTryons,
                onOpenNotifications = openNotifications,
            )
            is Screen.Account -> if (screen.offlineLocal) {
                OfflineProfile(screen, actionRecords, garage, model, openNotifications, vehicleModifier)
            } else {
                val feedback = LocalHapticFeedback.current
                // Adding a vehicle is offered only when records exist and the garage is Ready;
                // otherwise the callback is null and ProfileGarageSection falls back to its own
                // handling.
                val onAddVehicle: (() -> Unit)? = if (actionRecords != null && garage is GarageContent.Ready) {
                    {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        // Diagnostics are hidden before leaving, so the status row is not shown
                        // when the user returns.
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
                // Shown only when the account carries an archive instant.
                screen.studioArchive?.let { archiveAt ->
                    val store = remember(screen.handle, context, actionRecords) {
                        StudioBookStore(
                            context.filesDir,
                            screen.handle.accountId,
                            actionRecords?.takeIf { it.accountId == screen.handle.accountId },
                            context.cacheDir,
                        )
                    }
                    // The archive instant is turned into a local date in the device zone and
                    // formatted as day and month for the app language; urgentStudioArchive
                    // compares it with the current time in the same zone.
                    val zone = ZoneId.systemDefault()
                    val date = archiveAt.atZone(zone).toLocalDate()
                    val archiveDay = appLanguage.dayMonth(date)
                    val urgent = urgentStudioArchive(archiveAt, Instant.now(), zone)
                    InUCarCard(Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.profil_studio_archive, archiveDay),
                            color = if (urgent) InUCarPalette.danger else InUCarPalette.primaryText,
                        )
                        StudioBackupScreen(store, R.string.swb_archive_copy)
                    }
                }
                // The row appears only for studio accounts in regular mode; tapping it turns
                // regular mode off. The subtitle differs when the studio has finance.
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

        // Guests, restore failures and offline accounts have no AccountMenu, so language and about
        // are shown here instead.
        if (screen is Screen.Guest || screen == Screen.RestoreFailed || offlineLocal) {
            ProfileLanguageGroup({ destination = ProfileDestination.Language })
            ProfileAboutGroup(versionName)
        }
        // Settings as a standalone row appear for offline accounts, or for guests when the try-on
        // lab debug check passes; && binds before ||.
        if (offlineLocal || screen is Screen.Guest && context.isTryOnLabDebug()) {
            InUCarCard(Modifier.fillMaxWidth()) {
                ProfileMenuRow(
                    title = stringResource(R.string.profil_settings),
                    onClick = openSettings,
                )
            }
        }
    }
}

/**
 * Thin accessors over MutableState; reading value inside composition subscribes the caller to
 * later changes.
 */
private fun profileDestinationOf(state: MutableState<ProfileDestination>):ProfileDestination =
    state.value
private fun isOpeningVehicle(state: MutableState<Boolean>):Boolean =
    state.value
internal fun setOpeningVehicle(state: MutableState<Boolean>, value:Boolean){
    state.value=value
}
private fun hasVehicleError(state: MutableState<Boolean>):Boolean =
    state.value
internal fun setVehicleError(state: MutableState<Boolean>, value:Boolean){
    state.value=value
}
private fun isDetailsExpanded(state: MutableState<Boolean>):Boolean =
    state.value
private fun setDetailsExpanded(state: MutableState<Boolean>, value:Boolean){
    state.value=value
}

/**
 * Clears the editor's dirty flag, returns the given destination state to Home, and opens the saved
 * vehicle only if the scope is still current.
 */
private fun onVehicleSaved(onClose:(Boolean)->Unit, scope:WiringScope, model:InUCarViewModel, state: MutableState<ProfileDestination>, saved:Vehicle){
    onClose(false)
    setProfileDestination(state, ProfileDestination.Home)
    if (scope.isCurrent()) model.openProfileVehicle(saved)
}
/**
 * Ignores taps while an open is already running or once the scope is no longer current. It sets
 * opening to true and clears any earlier error before launching, so the card shows the loading row
 * instead of the retry row.
 */
private fun onOpenVehicle(scope:WiringScope, feedback:HapticFeedback, coroutineScope:CoroutineScope, openingVehicle: MutableState<Boolean>, vehicleResumeFailed: MutableState<Boolean>, records:LocalRecords, model:InUCarViewModel, destination: MutableState<ProfileDestination>){
    if (isOpeningVehicle(openingVehicle) || !scope.isCurrent()) return
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    setOpeningVehicle(state = openingVehicle, value = true)
    setVehicleError(state = vehicleResumeFailed, value = false)
    coroutineScope.launch {
        // The destination is passed as a lambda so runVehicleOpen reads it after the records read
        // finishes, not when the tap happens.
        runVehicleOpen(records, scope, model, { profileDestinationOf(destination) }, { setOpeningVehicle(state = openingVehicle, value = it) }, { setVehicleError(state = vehicleResumeFailed, value = it) })
    }
}

/**
 * Body of the online garage card: vehicle identity, loading or error state, then extra rows for a
 * running or failed open, a divider and the wallet.
 */
@Composable
private fun profileScreenCardContent(records: LocalRecords?, content: GarageContent, screen: Screen,language: AppLanguage,modifier:Modifier,onOpenVehicle:(()->Unit)?,model: InUCarViewModel,openingVehicle: MutableState<Boolean>,vehicleResumeFailed: MutableState<Boolean>,columnScope: ColumnScope,) {
	when {
		// Without records the vehicle state cannot be read, so loading is shown whatever the
		// garage content is.
		records == null -> InUCarState(
			InUCarStateKind.Loading,
			stringResource(R.string.profil_vehicle_loading),
		)
		else -> when (content) {
			is GarageContent.Ready -> ProfileVehicleIdentity(
				(screen as Screen.Account).identity,
				content.vehicles.firstOrNull(),
				records,
				language,
				modifier,
				checkNotNull(onOpenVehicle),
			)
			GarageContent.Loading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_vehicle_loading))
			is GarageContent.Failed -> VehicleLoadError(content.error, remember(model) { model::retryGarage })
	}
	}
	// These rows add to the identity card rather than replace it: loading while an open runs, and
	// retry after a failed open, which reruns the same open callback.
	if (isOpeningVehicle(openingVehicle)) InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_vehicle_loading))
	if (hasVehicleError(vehicleResumeFailed) && onOpenVehicle != null) VehicleLoadError(UiError(R.string.garage_error), onOpenVehicle)
	HorizontalDivider(
		modifier = Modifier.padding(vertical = InUCarSpacing.m),
		color = InUCarPalette.separator,
	)
	ProfileWallet(screen as Screen.Account ,language)
}

/**
 * Status pill whose text is a polite live region, so accessibility services announce it when it
 * appears or changes.
 */
@Composable
private fun ProfileStatus(@StringRes label: Int) {
	Surface(
		shape = RoundedCornerShape(InUCarRadius.large),
		color = InUCarPalette.raised,
	) {
		Text(
			stringResource(label),
			Modifier
				.padding(horizontal = InUCarSpacing.m, vertical = InUCarSpacing.s)
				.semantics { liveRegion = LiveRegionMode.Polite },
			style = InUCarType.support,
			color = InUCarPalette.champagne,
		)
	}
}

@Composable
internal fun ProfileNote(@StringRes label: Int) {
	Text(
		stringResource(label),
		style = InUCarType.support,
		color = InUCarPalette.secondaryText,
	)
}

// Secondary button to keep using the app without signing in, with a note below it.
@Composable
private fun ContinueLocally(model: InUCarViewModel, modifier: Modifier = Modifier) {
    val hint = stringResource(R.string.profil_continue_local_hint)
    Column(
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        InUCarButton(
            text = stringResource(R.string.profil_continue_local),
            onClick = model::continueWithoutSignIn,
            style = InUCarButtonStyle.Secondary,
            modifier = modifier.semantics(mergeDescendants = false) {
                onClick(label = hint, action = null)
            },
        ) {
            Icon(imageVector = Icons.Outlined.Phone, contentDescription = null)
        }
        ProfileNote(R.string.profil_continue_local_note)
    }
}

// Guest profile screen: sign-in actions, the Telegram status, menu rows and the preview note.
@Composable
private fun GuestProfile(
    screen: Screen.Guest,
    model: InUCarViewModel,
    signIn: SignInState?,
    onStartTelegram: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenNotifications: () -> Unit
) {
    val telegramAvailable = rememberTelegramAvailability()
    ProfileStatus(R.string.profil_guest_status)
    screen.error?.let { ErrorText(it) }
    ContinueLocally(model)
    // A null sign-in state has a null step and falls to the else branch, the default sign-in
    // buttons.
    when (signIn?.step) {
        AuthStep.PreparingTelegram -> {
            InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_telegram_prepare))
        }

        AuthStep.Telegram -> InUCarCard(Modifier.fillMaxWidth()) {
            // signIn is known to be non-null here because its step matched.
            TelegramSignInStatus(signIn.busy, model, telegramAvailable)
        }

        else -> Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start
        ) {
            InUCarButton(
                text = stringResource(R.string.profil_email_sign_in),
                onClick = model::openEmailSignIn
            )
            // The messenger sign-in button is offered only when rememberTelegramAvailability
            // reports it as available.
            if (telegramAvailable) {
                InUCarButton(
                    text = stringResource(R.string.sign_in_telegram),
                    onClick = onStartTelegram,
                    style = InUCarButtonStyle.Secondary
                )
            }
            // Sign-in errors appear only in the default branch, below the buttons.
            signIn?.error?.let { ErrorText(it) }
        }
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(
            title = stringResource(profileGuideTitle(signedIn = false)),
            subtitle = stringResource(R.string.profil_guide_summary),
            onClick = onOpenGuide
        )
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(
            title = stringResource(R.string.profil_notifications),
            onClick = onOpenNotifications
        )
    }
    ProfileNote(R.string.profil_guest_footnote)
    // The visible preview note is replaced by a spoken variant for accessibility services.
    val previewNote = stringResource(R.string.profil_visual_preview_note)
    // The spoken string is formatted with the visible note as its argument, so both stay in step.
    val previewSpoken = stringResource(R.string.profil_visual_preview_spoken, previewNote)
    Text(
        text = previewNote,
        modifier = Modifier.clearAndSetSemantics { contentDescription = previewSpoken },
        color = InUCarPalette.secondaryText,
        style = InUCarType.support
    )
    InUCarCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.profil_privacy))
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.profil_contacts))
    }
}

/**
 * Layout for a signed-in account with no connection: local-use button, offline notice with
 * reconnect, the first local vehicle and a plate editor opened in place.
 */
@Composable
private fun OfflineProfile(
    account: Screen.Account,
    local: LocalRecords?,
    garage: GarageContent,
    model: InUCarViewModel,
    openNotifications: () -> Unit,
    vehicleFocusModifier: Modifier,
) {
    // Id of the vehicle whose plate editor is open, saved across recreation; null means no editor
    // is open.
    var plateId by rememberSaveable { mutableStateOf<String?>(null) }
    val vehicle = (garage as? GarageContent.Ready)?.vehicles?.firstOrNull()
    // The focus modifier goes to the vehicle row when that row is shown.
    ContinueLocally(model, if (local != null && vehicle != null) Modifier else vehicleFocusModifier)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
            InUCarState(
                InUCarStateKind.Offline,
                stringResource(R.string.profil_offline),
                message = stringResource(R.string.profil_offline_note),
            )
            // The last account name appears only when the identity has one.
            account.identity.profileName?.let { profileName ->
                Text(
                    stringResource(R.string.profil_last_account, profileName),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.support,
                )
            }
            InUCarButton(
                stringResource(R.string.profil_reconnect),
                model::retrySession,
                style = InUCarButtonStyle.Secondary,
            )
            ProfileNote(R.string.profil_offline_deletion)
        }
    }
    Text(
        stringResource(R.string.profil_your_vehicle),
        style = InUCarType.heading,
        modifier = Modifier.semantics { heading() },
    )
    InUCarCard(Modifier.fillMaxWidth()) {
        if (local == null) {
            InUCarState(
                InUCarStateKind.Loading,
                stringResource(R.string.profil_vehicle_loading),
            )
        } else {
            // Garage failures here retry the whole session rather than only the garage.
            when (garage) {
                GarageContent.Loading -> InUCarState(
                    InUCarStateKind.Loading,
                    stringResource(R.string.profil_vehicle_loading),
                )
                is GarageContent.Failed -> VehicleLoadError(
                    garage.error,
                    model::retrySession,
                )
                is GarageContent.Ready -> {
                    if (vehicle == null) {
                        InUCarState(
                            InUCarStateKind.Empty,
                            stringResource(R.string.profil_vehicle_placeholder),
                            message = stringResource(R.string.profil_vehicle_note),
                            action = InUCarStateAction(stringResource(R.string.profil_open_garage), model::openGarage),
                        )
                    } else {
                        val name = vehicleName(vehicle.info)
                        // An empty formatted plate means no plate subtitle and an add-plate
                        // action; otherwise the action edits the existing plate.
                        val plate = formattedOwnerPlate(vehicle.info.plate.orEmpty())
                        InUCarThumbnailRow(
                            name,
                            vehicleFocusModifier.clickable(role = Role.Button, onClick = model::openGarage),
                            plate.ifEmpty { null },
                            thumbnail = {
                                LocalVehicleThumbnail(local, vehicle)
                            },
                        )
                        InUCarButton(
                            stringResource(if (plate.isEmpty()) R.string.profil_plate_add else R.string.profil_edit_plate),
                            { plateId = vehicle.id },
                            style = InUCarButtonStyle.Text,
                        )
                    }
                }
            }
        }
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(stringResource(R.string.profil_notifications), openNotifications)
    }
    // The editor opens only while the saved id still matches the current first vehicle, so a
    // changed garage closes it; its dismissal clears the id.
    if (local != null && vehicle != null && plateId == vehicle.id) {
        ProfilePlateEditor(
            local,
            vehicle.id,
            vehicle.info.plate.orEmpty(),
        ) { plateId = null }
    }
}

// Content of the vehicle identity header: either the photo with a gradient overlay and the
// vehicle names, or the avatar next to or above the names.
@Composable
private fun ProfileVehicleIdentityContent(
    forceCompact: Boolean,
    stacked: Boolean,
    identity: ProfileIdentity,
    language: AppLanguage,
    headerHeight: Dp,
    name: String,
    model: String,
    photo: Bitmap?,
    vehicle: Vehicle?,
    scope: BoxWithConstraintsScope,
) {
    // Wide layout needs room for four primary targets and normal font scale; a large font forces
    // the compact form even on wide screens.
    val isWide = !forceCompact && scope.maxWidth >= InUCarLayout.primaryTarget * 4
    if (stacked) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(Modifier.fillMaxWidth().height(headerHeight), contentAlignment = Alignment.TopStart) {
                if (photo == null) InUCarMediaSkeleton(Modifier.matchParentSize())
                else Image(
                    photo.asImageBitmap(),
                    null,
                    Modifier.matchParentSize(),
                    alignment = if (photo.height > photo.width) Alignment.BottomCenter else BiasAlignment(0f, 0.4f),
                    contentScale = ContentScale.Crop,
                )
                // In the wide photo layout the names sit over the photo with a gradient behind
                // them; in the narrow one they go below the photo.
                if (isWide) {
                    // Measured height of the overlaid names. It starts at 0, and each size change
                    // triggers a recomposition that moves the gradient.
                    val textHeight = remember { mutableIntStateOf(0) }
                    val density = LocalDensity.current
                    val headerPx = with(density) { headerHeight.toPx() }
                    val gapPx = with(density) { InUCarSpacing.s.toPx() }
                    val fadeWidthPx = with(density) { InUCarSpacing.xxl.toPx() }
                    // Fraction of the header height where the overlay behind the names becomes opaque enough
                    val solidEnd = ((headerPx - textHeight.vehicleIdentityHeight() - gapPx + fadeWidthPx) / headerPx).coerceIn(0.41f, 0.86f)
                    Box(
                        Modifier.matchParentSize().background(
                            Brush.verticalGradient(
                                (solidEnd - 0.41f) to InUCarPalette.elevated.copy(alpha = 0f),
                                solidEnd to InUCarPalette.elevated.copy(alpha = 0.86f),
                                1f to InUCarPalette.elevated,
                            ),
                        ),
                    )
                    ProfileVehicleNames(
                        name,
                        model,
                        true,
                        false,
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = InUCarSpacing.l, vertical = InUCarSpacing.s)
                            .onSizeChanged { textHeight.vehicleIdentitySetHeight(it.height) },
                    )
                }
            }
            if (!isWide) ProfileVehicleNames(name, model, true, true, Modifier.padding(vertical = InUCarSpacing.m))
        }
    } else {
        // With no photo, the avatar shows the identity initial in the app language's locale; a
        // null initial makes ProfileAvatar show an icon.
        val initial = identity.avatarInitial(language.formatLocale)
        if (!isWide) {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                ProfileAvatar(initial)
                ProfileVehicleNames(name, model, vehicle != null, true)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m), verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(initial)
                ProfileVehicleNames(name, model, vehicle != null, false, Modifier.weight(1f))
            }
        }
    }
}

private fun MutableIntState.vehicleIdentityHeight(): Int = value

private fun MutableIntState.vehicleIdentitySetHeight(value: Int) {
    this.value = value
}

/**
 * The avatar's semantics are cleared, because the enclosing card provides the whole spoken
 * description.
 */
@Composable
private fun ProfileAvatar(initial: String?) {
    Box(
        modifier = Modifier
            .size(InUCarLayout.primaryTarget)
            .background(InUCarPalette.raised, CircleShape)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        if (initial == null) {
            Icon(
                painterResource(R.drawable.ic_tab_profile),
                null,
                tint = InUCarPalette.gold,
            )
        } else {
            Text(initial, color = InUCarPalette.gold, maxLines = 1, style = InUCarType.heading)
        }
    }
}

@Composable
private fun ProfileVehicleNames(
    name: String,
    vehicleLine: String,
    hasVehicle: Boolean,
    stack: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.clearAndSetSemantics {}, verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
        // Stacked names may wrap freely; in the side-by-side row each line is limited to two lines
        // with an ellipsis.
        val maxLines = if (stack) Int.MAX_VALUE else 2
        Text(
            name,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = InUCarType.title,
        )
        Text(
            vehicleLine,
            color = if (hasVehicle) InUCarPalette.secondaryText else InUCarPalette.gold,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = InUCarType.support,
        )
    }
}

@Composable
fun ProfileMenuDivider() {
    HorizontalDivider(color = InUCarPalette.separator)
}

/**
 * Shows one of two quota forms. If the wallet has an allowance, it shows daily and bonus counts
 * and an invite button, then returns. Otherwise it shows one line built from rendersLeft, a
 * loading text or an unknown text.
 */
@Composable
private fun ProfileWallet(account: Screen.Account, language: AppLanguage) {
    val wallet = account.wallet
    val allowance = wallet?.allowance
    if (allowance != null) {
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(
                    R.string.profil_daily_quota,
                    allowance.dailyLeft,
                    allowance.dailyTotal,
                ),
                modifier = Modifier.semantics {
                    // A polite live region, so changes in the remaining daily count are announced.
                    liveRegion = LiveRegionMode.Polite
                },
                color = InUCarPalette.gold,
                style = InUCarType.heading,
            )
            Text(
                text = stringResource(R.string.profil_bonus_quota, allowance.bonus),
                color = InUCarPalette.secondaryText,
                style = InUCarType.support,
            )
            // The empty note appears only when both the daily and the bonus counts are zero; for
            // example, 0 daily with 2 bonus shows no note.
            if (allowance.dailyLeft == 0 && allowance.bonus == 0) {
                ProfileNote(R.string.profil_daily_empty)
            }
            val context = LocalContext.current
            // Remembered per allowance and context. The button sends the invite link as plain text
            // through the system share chooser.
            val onInvite = remember(allowance, context) {
                {
                    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, allowance.inviteLink)
                    context.startActivity(Intent.createChooser(intent, null))
                }
            }
            InUCarButton(
                text = stringResource(R.string.profil_invite_friend),
                onClick = onInvite,
                style = InUCarButtonStyle.Secondary,
            )
        }
        return
    }
    // Wallet present: the plural form comes from rendersLeft, for example 3 selects the plural for
    // three, with the number formatted for the language. Wallet absent: the loading text or the
    // unknown text, depending on walletLoading.
    val text = wallet?.let {
        stringResource(
            R.string.profil_quota,
            pluralStringResource(
                R.plurals.profil_quota_amount,
                it.rendersLeft,
                language.integer(it.rendersLeft),
            ),
        )
    } ?: if (account.walletLoading) {
        stringResource(R.string.profil_quota_loading, stringResource(R.string.profil_quota_title))
    } else {
        stringResource(R.string.profil_quota_unknown)
    }
    Text(
        text = text,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = InUCarPalette.secondaryText,
        style = InUCarType.body,
    )
    if (wallet?.rendersLeft == 0) ProfileNote(R.string.profil_quota_empty)
    // The unavailable note joins the unknown text only when loading has finished without a wallet.
    if (wallet == null && !account.walletLoading) ProfileNote(R.string.profil_quota_unavailable)
}

@Composable
private fun OfflineProfileVehiclePhoto(records: LocalRecords, vehicle: Vehicle) {
    VehiclePhoto(records, vehicle.info.photoSha256, Modifier.fillMaxSize(), true)
}

@Composable
private fun VehicleLoadError(error: UiError, retry: () -> Unit) {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(error.message),
        action = InUCarStateAction(stringResource(R.string.profil_try_again), retry),
    )
}

@Composable
private fun ProfileVehicleIdentity(
    identity: ProfileIdentity,
    vehicle: Vehicle?,
    local: LocalRecords,
    language: AppLanguage,
    focusModifier: Modifier,
    openVehicle: () -> Unit,
) {
    // Without a profile name, the fallback depends on the sign-in provider.
    val profileName = identity.profileName ?: stringResource(
        if (identity.provider == SignInProvider.Telegram) R.string.profil_telegram_name else R.string.profil_unnamed,
    )
    val vehicleName = vehicle?.let { vehicleName(it.info) }
    val plate = vehicle?.info?.plate?.takeIf { it.isNotBlank() }
    val addVehicle = stringResource(R.string.profil_add_vehicle)
    // No vehicle shows the add label; a vehicle with a blank or missing plate shows only its name;
    // otherwise name and formatted plate are joined with a middle dot.
    val visibleLabel = when {
        vehicleName == null -> addVehicle
        plate == null -> vehicleName
        else -> "$vehicleName \u00b7 ${formattedOwnerPlate(plate)}"
    }
    // The plate is read out character by character by screen readers.
    val spokenPlate = plate?.filterNot { it.isWhitespace() }?.toList()?.joinToString(" ")
    // Spoken description: profile name, then vehicle name or add label, then the plate if present,
    // joined by full stops.
    val description = listOfNotNull(
        profileName,
        vehicleName ?: addVehicle,
        spokenPlate?.let { stringResource(R.string.profil_spoken_plate, it) },
    ).joinToString(". ")
    val hint = stringResource(
        if (vehicle == null) R.string.profil_open_vehicle_editor_hint else R.string.profil_open_vehicle_hint,
    )
    // A photo reference that does not match the blob hash format is treated as no photo.
    val photoSha = vehicle?.info?.photoSha256?.takeIf { blobShaFormat.matches(it) }
    // key restarts the producer when the records, the vehicle id or the hash changes. The value
    // stays null until the first emission. Each emitted blob is decoded, a null decode becomes a
    // failure through checkNotNull, and upstream errors are caught and emitted as failures.
    val photo = key(local, vehicle?.id, photoSha) {
        produceState<Result<Bitmap>?>(null) {
            if (photoSha != null) {
                local.blobs.observe(photoSha)
                    .map { bytes -> runCatching { checkNotNull(decodeGaragePhoto(bytes)) } }
                    .catch { emit(Result.failure(it)) }
                    .collect { value = it }
            }
        }.value
    }
    val bitmap = photo?.getOrNull()
    // A valid photo reference keeps the photo layout while it loads; a failed load falls back.
    val showsPhoto = photoSha != null && (photo == null || bitmap != null)
    val largeFont = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
    // The photo header is limited to 262dp on a compact detail canvas and 400dp otherwise.
    val photoMaxHeight = if (LocalShellDetailCanvas.current == ShellCanvas.Compact) 262.dp else 400.dp
    // Clipping comes before clickable so the ripple follows the rounded shape. The focus modifier
    // is applied to the whole card, and the content description replaces the children's cleared
    // semantics.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget)
            .clip(RoundedCornerShape(InUCarRadius.control))
            .then(focusModifier)
            .clickable(onClickLabel = hint, role = Role.Button, onClick = openVehicle)
            .semantics { contentDescription = description },
    ) {
        ProfileVehicleIdentityContent(
            largeFont,
            showsPhoto,
            identity,
            language,
            photoMaxHeight,
            profileName,
            visibleLabel,
            bitmap,
            vehicle,
            this,
        )
    }
}

/**
 * Signed-in menu card: guide, support link, notifications and settings, separated by dividers.
 */
@Composable
private fun AccountMenu(
    openGuide: () -> Unit,
    openNotifications: () -> Unit,
    openSettings: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current

    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        ProfileMenuRow(stringResource(profileGuideTitle(signedIn = true)), openGuide)
        ProfileMenuDivider()
        ProfileMenuRow(
            stringResource(R.string.profil_support),
            onClick = {
                // Failures to open the link are ignored so the screen does not crash.
                runCatching { uriHandler.openUri("https://t.me/example_support") }
            },
        )
        ProfileMenuDivider()
        ProfileMenuRow(stringResource(R.string.profil_notifications), openNotifications)
        ProfileMenuDivider()
        ProfileMenuRow(stringResource(R.string.profil_settings), openSettings)
    }
}

/**
 * Shared menu row. It keeps at least the minimum touch target height, clips before clickable so
 * the ripple stays rounded, and applies padding after clickable so the padded area still responds
 * to taps.
 */
@Composable
fun ProfileMenuRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = InUCarLayout.minimumTarget)
            .clip(RoundedCornerShape(InUCarRadius.small))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = InUCarSpacing.s),
    ) {
        // weight(1f) gives the text all remaining width, so long titles wrap instead of pushing
        // the chevron off the row.
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            modifier = Modifier.weight(1f),
        ) {
            Text(title, style = InUCarType.heading)
            subtitle?.let { Text(it, style = InUCarType.support, color = InUCarPalette.secondaryText) }
        }
        Icon(
            painter = painterResource(R.drawable.handbook_chevron),
            contentDescription = null,
            tint = InUCarPalette.gold,
            modifier = Modifier.size(InUCarSpacing.l),
        )
    }
}

private fun setProfileDestination(state: MutableState<ProfileDestination>, value: ProfileDestination) {
    state.value = value
}

/**
 * Opens the own (first) vehicle in the Profile tab's garage, unless the user has left the home
 * destination or the scope went stale meanwhile. A failed read shows the retry row.
 */
private suspend fun runVehicleOpen(
    records: LocalRecords,
    scope: WiringScope,
    model: InUCarViewModel,
    destination: () -> ProfileDestination,
    setOpening: (Boolean) -> Unit,
    setError: (Boolean) -> Unit,
) {
    // Reads the first record that converts to a vehicle; records that fail conversion are skipped
    // and no vehicle means no navigation.
    try {
        val vehicle = records.list("vehicle").firstNotNullOfOrNull { it.toVehicle() }
        // The scope and the destination are checked after the read, since either may have changed
        // while it was suspended.
        if (vehicle != null && scope.isCurrent() && destination() == ProfileDestination.Home) {
            model.openProfileVehicle(vehicle)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        setError(true)
    } finally {
        setOpening(false)
    }
}

/**
 * The signed-in profile's garage card: the own vehicle (or the way to add one), the open and retry
 * rows, then the wallet.
 */
@Composable
private fun ProfileGarageSection(
    records: LocalRecords?,
    garage: GarageContent,
    screen: Screen.Account,
    language: AppLanguage,
    modifier: Modifier,
    onAddVehicle: (() -> Unit)?,
    model: InUCarViewModel,
    diagnosticsVisible: Boolean,
    vehicleActionPending: Boolean,
) {
    // Per-section flags shared with onOpenVehicle and the card content; they are remembered
    // without saving, so they reset when the section leaves composition.
    val openingVehicle = remember { mutableStateOf(false) }
    val vehicleResumeFailed = remember { mutableStateOf(false) }
    val destination = remember { mutableStateOf(ProfileDestination.Home) }
    // Resolved the same way as the screen's own scope: the frame scope if present, otherwise built
    // by the model.
    val scope = LocalFrameScope.current ?: model.wiringScope(screen, records)
    val feedback = LocalHapticFeedback.current
    val coroutineScope = rememberCoroutineScope()
    val vehicle = (garage as? GarageContent.Ready)?.vehicles?.firstOrNull()
    // No records or a pending action means no callback. No first vehicle reuses the screen's
    // add-vehicle callback, which may itself be null. Otherwise the callback starts opening the
    // vehicle.
    val onOpenVehicle: (() -> Unit)? = when {
        records == null || vehicleActionPending -> null
        vehicle == null -> onAddVehicle
        else -> {
            {
                onOpenVehicle(scope, feedback, coroutineScope, openingVehicle, vehicleResumeFailed, records, model, destination)
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        profileScreenCardContent(
            records, garage, screen, language, modifier, onOpenVehicle, model,
            openingVehicle, vehicleResumeFailed, this,
        )
        // Shown below the card while diagnosticsVisible is true.
        if (diagnosticsVisible) ProfileStatus(R.string.profil_checking_sign_in)
    }
}

/** The small photo of the own vehicle in the offline profile. */
@Composable
private fun LocalVehicleThumbnail(local: LocalRecords, vehicle: Vehicle) {
    VehiclePhoto(
        local,
        vehicle.info.photoSha256,
        Modifier.size(56.dp).clip(RoundedCornerShape(InUCarRadius.small)),
        true,
    )
}
