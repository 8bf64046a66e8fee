/*
 * Builds the profile settings screen and the sub-screens it opens: language, notifications,
 * privacy and a debug try-on workshop. Saveable flags choose which of these replaces the main
 * list, and each sub-screen's back action clears its own flag. The main list reads the garage flow
 * to offer a plate editor for the first vehicle. It also shows language and Russian-services
 * options, an about card with a live try-on film count, and logout and delete actions. The
 * notification toggles load per-account settings on the IO dispatcher and save one toggle at a
 * time, refreshing the reminder scheduler after each save.
 */
package ru.rennono.inucar.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.wiring.WiringScope
import android.content.Context
import ru.rennono.inucar.feature.account.AppContentPolicy
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.notifications.ReminderScheduler
import ru.rennono.inucar.feature.notifications.ReminderSettingsScreen
import ru.rennono.inucar.feature.tryon.TryOnLabDeveloperEntry
import ru.rennono.inucar.feature.tryon.TryOnLabWorkshop
import ru.rennono.inucar.feature.tryon.canOpenTryOnLab
import ru.rennono.inucar.feature.tryon.isTryOnLabDebug
import ru.rennono.inucar.feature.tryon.observeTryOnFilmCount
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Loading
import ru.rennono.inucar.ui.LocalAccountRecords
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWordmark
import ru.rennono.inucar.ui.wiring.GarageWiring

/**
 * Shows one sub-screen or the main list, depending on the saveable flags and the current Screen;
 * the plate editor and logout dialog are drawn over the list afterwards. Only the first garage
 * vehicle gets a plate row, and only once the garage is Ready.
 */
@Composable
fun ProfileSettingsScreen(
    screen: Screen,
    model: InUCarViewModel,
    versionName: String?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = LocalFrameScope.current
    val records = LocalAccountRecords.current
    val garage by model.garage.collectAsStateWithLifecycle()
    val ready = garage as? GarageContent.Ready
    val vehicle = ready?.vehicles?.firstOrNull()
    val scroll = rememberScrollState()
    // A non-null plateId opens the plate editor for that vehicle, and plateText seeds the editor
    // with the plate as it was when tapped. Being saveable, these flags and the ones below survive
    // recreation, so an open sub-screen or dialog stays open.
    var plateId by rememberSaveable { mutableStateOf<String?>(null) }
    var plateText by rememberSaveable { mutableStateOf("") }
    var languageOpen by rememberSaveable { mutableStateOf(false) }
    var privacyOpen by rememberSaveable { mutableStateOf(false) }
    var notificationsOpen by rememberSaveable { mutableStateOf(false) }
    var tryOnLabOpen by rememberSaveable { mutableStateOf(false) }
    var logoutConfirm by rememberSaveable { mutableStateOf(false) }
    // Back is disabled while signing out or after a failed logout, and the back button is hidden
    // in those states too, so the user cannot leave mid-logout.
    BackHandler(enabled = screen !is Screen.SigningOut && screen !is Screen.LogoutFailed, onBack = onBack)

    // The sub-screens are checked in this order and each returns early, so only one is composed
    // and the main list is skipped. If the lab flag is set but canOpenTryOnLab is false, the check
    // falls through to the next case.
    if (tryOnLabOpen && context.canOpenTryOnLab()) {
        TryOnLabWorkshop(Modifier.fillMaxSize(), { tryOnLabOpen = false })
        return
    }
    if (languageOpen) {
        ProfileLanguageScreen((screen as? Screen.Account)?.handle?.accountId) { languageOpen = false }
        return
    }
    if (notificationsOpen) {
        ProfileNotificationsScreen(screen, onSignIn = { model.openSignIn() }) { notificationsOpen = false }
        return
    }
    // Privacy needs both a frame scope and a signed-in account; without them the flag is ignored
    // and the main list shows. This BackHandler is composed after the screen-level one, so it
    // takes precedence and closes only the privacy view.
    if (privacyOpen && scope != null && screen is Screen.Account) {
        BackHandler { privacyOpen = false }
        GarageWiring.Privacy(scope) { privacyOpen = false }
        return
    }

    Column(
        Modifier.widthIn(max = InUCarLayout.contentMaxWidth).fillMaxSize().verticalScroll(scroll).padding(InUCarSpacing.pageInset),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        horizontalAlignment = Alignment.Start
    ) {
        if (screen !is Screen.SigningOut && screen !is Screen.LogoutFailed) InUCarButton(stringResource(R.string.back), onBack, style = InUCarButtonStyle.Text)
        Text(stringResource(R.string.profil_settings), Modifier.semantics { heading() }, style = InUCarType.title)
        when (screen) {
            is Screen.SigningOut -> Loading(R.string.profil_signing_out)
            is Screen.LogoutFailed -> {
                // Each LogoutFailed instance moves focus to the retry button, and the assertive
                // live region announces the error at once. An expired session adds the
                // session-ended text and swaps in the cleanup message.
                val retry = remember { FocusRequester() }
                if (screen.expired) Text(stringResource(R.string.profil_session_ended))
                InUCarState(InUCarStateKind.Error, stringResource(if (screen.expired) R.string.profil_delete_session_cleanup else R.string.profil_logout_error), Modifier.semantics { liveRegion = LiveRegionMode.Assertive })
                InUCarButton(stringResource(R.string.profil_retry_logout), { model.logout() }, Modifier.focusRequester(retry), InUCarButtonStyle.Text)
                LaunchedEffect(screen) { retry.requestFocus() }
            }
            else -> {
                if (screen is Screen.Account) InUCarCard(Modifier.fillMaxWidth()) {
                    Text(screen.identity.displayName ?: stringResource(R.string.profil_unnamed), style = InUCarType.title)
                    Text(
                        stringResource(
                            when (screen.identity.provider) {
                                // Each provider maps to its own label; the Unknown branch covers
                                // any provider the app cannot name.
                                SignInProvider.Email -> R.string.email_title
                                SignInProvider.Telegram -> R.string.profile_provider_telegram
                                SignInProvider.Apple -> R.string.profile_provider_apple
                                SignInProvider.Unknown -> R.string.profil_provider_unknown
                            }
                        ),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support
                    )
                    // The plate row needs both a vehicle and account records, because the editor
                    // below writes through records. A blank plate shows the add label and no
                    // subtitle.
                    if (vehicle != null && records != null) {
                        val plate = vehicle.info.plate
                        ProfileMenuDivider()
                        ProfileMenuRow(
                            stringResource(if (plate.isNullOrBlank()) R.string.profil_plate_add else R.string.profil_plate_title),
                            {
                                plateId = vehicle.id
                                plateText = plate.orEmpty()
                            },
                            subtitle = plate?.takeIf { it.isNotBlank() }
                        )
                    }
                }
                ProfileLanguageGroup(onOpenLanguage = { languageOpen = true }) {
                    // Privacy gets a row only when the privacy sub-screen above can actually open;
                    // the notifications row is always present.
                    if (screen is Screen.Account && scope != null) {
                        ProfileMenuDivider()
                        ProfileMenuRow(stringResource(R.string.profil_privacy_settings), { privacyOpen = true })
                    }
                    ProfileMenuDivider()
                    ProfileMenuRow(stringResource(R.string.profil_notifications), { notificationsOpen = true })
                }
                ProfileAboutGroup(versionName)
                // The developer entry appears only in try-on debug builds. It sets tryOnLabOpen,
                // which the early-return check above honours only when canOpenTryOnLab is also
                // true.
                if (context.isTryOnLabDebug()) InUCarCard(Modifier.fillMaxWidth()) {
                    TryOnLabDeveloperEntry(TryOnLabPasswordVerifier, { tryOnLabOpen = true })
                }
                if (screen is Screen.Account) InUCarCard(Modifier.fillMaxWidth()) {
                    InUCarButton(stringResource(R.string.logout), { logoutConfirm = true }, style = InUCarButtonStyle.Text)
                    ProfileDeleteAction(screen, model)
                }
            }
        }
    }
    // The value is copied into a local so it can be smart-cast to non-null. The editor
    // additionally requires Account, so it disappears if the screen leaves the signed-in state.
    val editingId = plateId
    if (editingId != null && records != null && screen is Screen.Account) {
        ProfilePlateEditor(records, editingId, plateText) { plateId = null }
    }
    if (logoutConfirm && screen is Screen.Account) {
        AlertDialog(
            onDismissRequest = { logoutConfirm = false },
            confirmButton = { InUCarButton(stringResource(R.string.logout), { logoutConfirm = false; model.logout() }, style = InUCarButtonStyle.Text) },
            dismissButton = { InUCarButton(stringResource(R.string.cancel), { logoutConfirm = false }, style = InUCarButtonStyle.Text) },
            title = { Text(stringResource(R.string.logout)) },
            text = { Text(stringResource(R.string.profil_logout_confirm)) },
            shape = RoundedCornerShape(InUCarRadius.large), containerColor = InUCarPalette.elevated
        )
    }
}

/**
 * Renders the language row and, for any language other than Russian, a Russian-services opt-in
 * switch. It then appends the caller's extraRows inside the same card.
 */
@Composable
fun ProfileLanguageGroup(
    onOpenLanguage: () -> Unit,
    extraRows: @Composable () -> Unit = {}
) {
    val context = LocalContext.current
    // The policy is remembered per context. The opt-in state starts from the policy's current
    // value and then follows its change flow, so a toggle shows up here once the policy emits it.
    val policy = remember(context) { AppContentPolicy.get(context) }
    val optIn by policy.optInChanges.collectAsStateWithLifecycle(policy.russianServicesOptIn)
    val language = AppLanguage.forConfiguration(LocalConfiguration.current)
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(stringResource(R.string.profil_language), onOpenLanguage, subtitle = stringResource(language.title))
        if (language != AppLanguage.Russian) {
            ProfileMenuDivider()
            // The whole row is the toggle with role Switch, and the inner Switch has no handler.
            // Screen readers therefore see one switch, and a tap anywhere on the row flips it.
            Row(
                Modifier.fillMaxWidth().heightIn(min = InUCarLayout.primaryTarget)
                    .toggleable(
                        value = optIn,
                        role = Role.Switch,
                        onValueChange = { policy.russianServicesOptIn = it }
                    )
                    .padding(vertical = InUCarSpacing.s),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(stringResource(R.string.profil_russian_services), style = InUCarType.heading)
                    Text(
                        stringResource(R.string.profil_russian_services_note),
                        color = InUCarPalette.secondaryText,
                        style = InUCarType.support
                    )
                }
                Switch(checked = optIn, onCheckedChange = null)
            }
        }
        extraRows()
    }
}

/**
 * Renders the about card: wordmark, privacy link, visual-preview notes, live film count and
 * version line. A null versionName falls back to the unknown-version string.
 */
@Composable
fun ProfileAboutGroup(versionName: String?) {
    val uriHandler = LocalUriHandler.current
    Text(stringResource(R.string.profile_about), Modifier.semantics { heading() }, style = InUCarType.title)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            InUCarWordmark(style = InUCarType.title)
            ProfileMenuRow(
                stringResource(R.string.profil_privacy),
                { runCatching { uriHandler.openUri("https://app.example/privacy/") } }
            )
            Text(stringResource(R.string.profil_visual_preview_title), style = InUCarType.heading)
            Text(stringResource(R.string.profil_visual_preview_note), style = InUCarType.support)
            ProfileCatalogCount()
            val version = versionName ?: stringResource(R.string.profile_version_unknown)
            Text(
                stringResource(R.string.profile_version, version),
                color = InUCarPalette.secondaryText,
                style = InUCarType.label
            )
        }
    }
}

// Shows the try-on film count; null means still loading, a failure offers a retry.
@Composable
private fun ProfileCatalogCount() {
    val context = LocalContext.current.applicationContext
    val language = AppLanguage.forConfiguration(LocalConfiguration.current)
    var retry by remember { mutableIntStateOf(0) }
    // Changing retry restarts the producer. Resetting value to null first makes a retry show
    // Loading again instead of the old error. Each flow emission becomes a success, and any
    // non-cancellation exception becomes a failure that ends collection until the next retry.
    val count by produceState<Result<Int>?>(null, context, retry) {
        value = null
        try {
            observeTryOnFilmCount(context).collect { value = Result.success(it) }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so leaving the composition, or a key change, stops
            // collection normally instead of being shown as an error.
            throw cause
        } catch (cause: Exception) {
            value = Result.failure(cause)
        }
    }
    Text(stringResource(R.string.profil_catalog), style = InUCarType.heading)
    // getOrNull is null both while loading and on failure, so the checks below use count itself to
    // tell them apart. For example, a success of 12 takes the first branch and formats 12 with the
    // current language's plural rules.
    val current = count?.getOrNull()
    if (current != null) {
        Text(
            pluralStringResource(R.plurals.profil_catalog_films, current, language.integer(current)),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = InUCarType.support
        )
    } else if (count == null) {
        InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
    } else {
        InUCarState(
            InUCarStateKind.Error,
            stringResource(R.string.tryon_configuration_error),
            action = InUCarStateAction(stringResource(R.string.retry)) { retry++ }
        )
    }
}

@Composable
fun ProfileNotificationsScreen(screen: Screen, onSignIn: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val frame = LocalFrameScope.current
    val accountId = (screen as? Screen.Account)?.handle?.accountId
    // The toggles can change only with an active frame and a signed-in account.
    val accountOwned = frame != null && accountId != null
    val scheduler = remember(context) { ReminderScheduler.get(context) }
    // Each retry tap bumps this counter, which restarts the load effect below.
    var retry by remember(accountId) { mutableIntStateOf(0) }
    var settings by remember(accountId) { mutableStateOf<LocalResultSettings?>(null) }
    var error by remember(accountId) { mutableStateOf(false) }
    var unavailable by remember(accountId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // No account means nothing to load: settings stay null and the toggles show disabled. A failed
    // load keeps any previous settings and sets unavailable; a successful one clears it.
    LaunchedEffect(accountId, retry) {
        if (accountId == null) return@LaunchedEffect
        settings = try {
            withContext(Dispatchers.IO) { load(context, accountId) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            unavailable = true
            return@LaunchedEffect
        }
        unavailable = false
    }
    // Saves one toggle. routine true means the vehicle-check toggle, so save receives render =
    // !routine, which is false. For example, enabling check calls save(frame, false, …, true), and
    // on success copies settings with check = true.
    fun update(routine: Boolean, value: Boolean, requestPermission: () -> Unit) {
        val current = settings
        // error works as an in-flight flag: it blocks a second save until the first finishes and
        // disables both toggles meanwhile. The frame must also still be current.
        if (current == null || frame == null || accountId == null || error || !frame.isCurrent()) return
        error = true
        scope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { save(frame, !routine, context, accountId, value) }
                // If the save reports false or the frame changed meanwhile, local settings are
                // left as they were, so the switch keeps its old position.
                if (!saved || !frame.isCurrent()) return@launch
                settings = if (routine) current.copy(check = value) else current.copy(render = value)
                unavailable = false
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                scheduler.refresh()
                // Permission is requested only after a toggle is switched on and saved, never when
                // it is turned off.
                if (value) requestPermission()
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                unavailable = true
            } finally {
                // Clearing in finally re-enables the toggles after success, failure or
                // cancellation alike.
                error = false
            }
        }
    }
    // The content lambda receives a requestPermission callback, which update calls after a
    // successful enable. An unavailable error takes priority over loading, and loading shows only
    // when an account could own the settings.
    ReminderSettingsScreen({ requestPermission ->
        InUCarCard(Modifier.fillMaxWidth()) {
            when {
                unavailable -> InUCarState(InUCarStateKind.Error, stringResource(R.string.error_unexpected), action = InUCarStateAction(stringResource(R.string.retry)) { retry++ })
                settings == null && accountOwned -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
                else -> {
                    ProfileResultToggle(R.string.garage_check_notification_channel, settings?.check == true, accountOwned && !error) { update(true, it, requestPermission) }
                    ProfileMenuDivider()
                    ProfileResultToggle(R.string.tryon_notifications_channel, settings?.render == true, accountOwned && !error) { update(false, it, requestPermission) }
                    if (screen is Screen.Guest) {
                        Text(
                            stringResource(R.string.profil_notifications_guest),
                            color = InUCarPalette.secondaryText,
                            style = InUCarType.support
                        )
                        InUCarButton(stringResource(R.string.profile_sign_in), onSignIn, style = InUCarButtonStyle.Text)
                    }
                }
            }
        }
    }, onBack)
}

/**
 * Draws one labelled switch row. When enabled is false, both the row's toggle action and the
 * switch are disabled, so the row cannot be flipped.
 */
@Composable
private fun ProfileResultToggle(label: Int, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = InUCarLayout.primaryTarget)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                // The row handles toggling; the switch only shows the state.
                onValueChange = onChange
            )
            .padding(vertical = InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m)
    ) {
        Text(stringResource(label), Modifier.weight(1f), style = InUCarType.heading)
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** Reads the account's result-notification toggles (try-on and vehicle check). */
private suspend fun load(context: Context, owner: String): LocalResultSettings =
    NotificationSettingsLoader(context, owner).load()

/** Writes one toggle for the frame that asked; false when the frame is no longer current. */
private suspend fun save(frame: WiringScope, render: Boolean, context: Context, owner: String, enabled: Boolean): Boolean =
    NotificationSettingsUpdate(frame, render, context, owner, enabled).run()
