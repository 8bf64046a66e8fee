/*
 * Builds the app's root Compose tree from the view model's flows and chooses what to show. It can
 * show a pending-deletion screen, a guest welcome, the studio workspace, or the personal tab
 * content inside the scaffold. Order, policy, accident and chat overlays and the deletion dialog
 * are drawn on top of that content, and the overlayOpen flag keeps sign-in dialogs from opening
 * under them. Pending and member routes are used only while they are active for the scope's
 * current generation. Per-tab saved state lives under a key built from records readiness, account
 * id, language and personal slot, so changing any of these rebuilds the whole subtree.
 */
package ru.rennono.inucar.ui

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.feature.account.rememberTelegramAvailability
import ru.rennono.inucar.feature.handbook.EuroprotocolGuideChapter
import ru.rennono.inucar.feature.handbook.LocalGuideNavigationSlot
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.design.InUCarWordmark
import ru.rennono.inucar.ui.profile.ProfileDeletionDialog
import ru.rennono.inucar.ui.profile.ProfileDeletionPending
import ru.rennono.inucar.ui.profile.ProfileScreen
import ru.rennono.inucar.ui.profile.ProfileTryonGuide
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.InUCarScaffold
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.wiring.AccountWiring
import ru.rennono.inucar.ui.wiring.DirectoryWiring
import ru.rennono.inucar.ui.wiring.GarageWiring
import ru.rennono.inucar.ui.wiring.PapersWiring
import ru.rennono.inucar.ui.wiring.PermissionRequests
import ru.rennono.inucar.ui.wiring.ServiceWiring
import ru.rennono.inucar.ui.wiring.StudioLinksWiring
import ru.rennono.inucar.ui.wiring.TryOnEntry
import ru.rennono.inucar.ui.wiring.TryOnWiring
import ru.rennono.inucar.ui.wiring.WiringScope
import ru.rennono.inucar.ui.wiring.WorkspaceWiring

/**
 * Every flow is collected with the lifecycle, so each emission recomposes the tree. Only records
 * and generation are taken from the model's wiring scope. The WiringScope built from them also
 * carries this call's permission requests and is then shared through composition locals.
 */
@Composable
internal fun InUCarContent(
    screen: Screen,
    model: InUCarViewModel,
    versionName: String?,
    permissions: PermissionRequests,
    sidebarCollapsed: Boolean,
    onToggleSidebar: () -> Unit,
    onNewLook: () -> Unit,
) {
    val navigationState = model.navigation.collectAsStateWithLifecycle()
    val orderRouteState = model.orderRoute.collectAsStateWithLifecycle()
    val memberRouteState = model.memberRoute.collectAsStateWithLifecycle()
    val pendingRouteState = model.pendingRoute.collectAsStateWithLifecycle()
    val welcomeState = model.welcome.collectAsStateWithLifecycle()
    val deletionFlow = model.deletion.collectAsStateWithLifecycle().value
    val recordsState = model.records.collectAsStateWithLifecycle()
    val baseScope = model.wiringScope(screen, recordsState.value)
    val scope = WiringScope(model, screen, baseScope.records, baseScope.generation, permissions)
    val recordsReady = scope.records != null
    val account = scope.account
    // Navigation is narrowed to what the current owner may see, using records readiness and the
    // signed-in account id.
    val navigation = navigationState.value.forVisibleOwner(recordsReady, scope.handle?.accountId)
    val studio = account?.studio
    // True only when the account has a studio and is not in regular mode. The studio workspace
    // then replaces the tabs and the navigation bar is hidden.
    val studioFlag = studio != null && account != null && !account.studioRegularMode
    val signIn = (screen as? Screen.Guest)?.signIn
    // Remembered with the generation as key, so a new generation starts with the flag false again.
    val profileTelegramInline = rememberSaveable(scope.generation) { mutableStateOf(false) }
    // Sign-in is shown inline in the profile only after the Telegram button there set the flag,
    // and never for email or code steps. Example: at the Telegram step with the flag set, the
    // state goes to ProfileTab. At the email step this is null and a dialog is used instead.
    val visibleSignIn = signIn?.takeIf { profileTelegramInline.value && !it.isEmailSheet() }
    // Clears the inline flag when sign-in ends or moves to an email sheet, so a later step shows
    // as a dialog until Telegram is tapped in the profile again.
    LaunchedEffect(signIn?.step) {
        if (signIn == null || signIn.isEmailSheet()) profileTelegramInline.value = false
    }
    val activeRoute = pendingRouteState.value?.takeIf { it.isActive(scope.generation) }
    // Only policy, accident and chat routes become full-screen overlays. Other active routes, such
    // as Render, reach the tabs through activeRoute.
    val overlayRoute = activeRoute?.takeIf {
        it.route is ShellRoute.Policy || it.route is ShellRoute.Accident || it.route is ShellRoute.Chat
    }
    // Any of the three overlays counts as open. This suppresses the Profile and welcome sign-in
    // dialogs and is passed on to the workspace.
    val overlayOpen = orderRouteState.value != null || overlayRoute != null || deletionFlow != null
    val language = AppLanguage.forConfiguration(LocalConfiguration.current)
    // Tab state is kept per owner, language and personal slot.
    val navigationKey = personalNavigationKey(recordsReady, scope.handle?.accountId, language.tag) +
        "/" + (navigation.personalSlot ?: "")
    // A fresh holder is created for each navigation key, so tab states saved under an earlier
    // owner, language or slot are not reused.
    val tabHolder = key(navigationKey) { rememberSaveableStateHolder() }
    // Enabled only while the navigation reports a back action for the current sign-in presence, so
    // system back otherwise falls through.
    BackHandler(
        enabled = navigation.backAction(signIn != null) != null,
        onBack = model::back,
    )
    val selectTab = remember(model) { model::selectTab }
    // Everything below is rebuilt whenever the owner, language or slot key changes.
    key(navigationKey) {
        CompositionLocalProvider(
            LocalAccountRecords provides scope.records,
            LocalStudioSync provides { AccountWiring.syncStudioNow(scope) },
            LocalFrameScope provides scope,
            LocalGuideNavigationSlot provides navigation.personalSlot,
        ) {
            WiringRoot(scope) {
                val deletion = deletionFlow
                val pendingScreen = deletion?.pendingScreen
                // A pending deletion screen takes over with navigation hidden, and no tab content
                // or other overlay is composed.
                if (deletion != null && pendingScreen != null) {
                    InUCarScaffold(
                        selectedTab = navigation.selectedTab,
                        onSelectTab = selectTab,
                        showNavigation = false,
                    ) {
                        ProfileDeletionPending(pendingScreen, deletion.canClose, model)
                    }
                } else {
                    val memberRoute = memberRouteState.value?.takeIf { it.isActive(scope.generation) }
                    StudioLinksWiring.MemberRoot(scope, memberRoute) {
                        // The welcome flow is shown only to guests while the welcome flag is set.
                        if (welcomeState.value && screen is Screen.Guest) {
                            GuestWelcome(navigation.selectedTab, signIn, model, overlayOpen)
                        } else {
                            InUCarScaffold(
                                selectedTab = navigation.selectedTab,
                                onSelectTab = selectTab,
                                showNavigation = !studioFlag,
                                sidebarCollapsed = sidebarCollapsed,
                                onToggleSidebar = onToggleSidebar,
                                onNewLook = onNewLook,
                            ) {
                                if (studioFlag && studio != null && account != null) {
                                    // Sets regular mode, which makes studioFlag false and brings
                                    // the personal tabs back. This BackHandler is composed after
                                    // the outer one, so while the workspace is shown it handles
                                    // back first.
                                    val leaveRegular = remember(model) { { model.setStudioRegularMode(true) } }
                                    BackHandler(onBack = leaveRegular)
                                    WorkspaceWiring.Workspace(
                                        scope = scope,
                                        studio = studio,
                                        wallet = account.wallet,
                                        overlayOpen = overlayOpen,
                                        onExit = leaveRegular,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    // Returns early so the workspace is the scaffold's only
                                    // content.
                                    return@InUCarScaffold
                                }
                                // Each tab saves its rememberSaveable state under its own name, so
                                // switching tabs and back restores it.
                                tabHolder.SaveableStateProvider(navigation.selectedTab.name) {
                                    PersonalTabContent {
                                        when (navigation.selectedTab) {
                                            AppTab.Garage -> {
                                                val openGarage = remember(model) { model::openGarage }
                                                GarageWiring.Garage(scope, navigation.vehicleId, openGarage)
                                            }
                                            AppTab.Service -> ServiceWiring.Service(scope, activeRoute)
                                            AppTab.TryOn -> {
                                                // An active Render route resumes that try-on;
                                                // otherwise the personal try-on entry opens.
                                                val entry = activeRoute?.takeIf { it.route is ShellRoute.Render }
                                                    ?.let { TryOnEntry.Resume(it) } ?: TryOnEntry.Personal
                                                val openCurrent = remember(model) { model::openPersonalTryOn }
                                                TryOnWiring.TryOn(scope, entry, openCurrent)
                                            }
                                            AppTab.Profile -> {
                                                // Sets the inline flag before starting Telegram
                                                // sign-in, so the resulting step is routed into the
                                                // profile instead of a dialog.
                                                val showTelegramInline = remember(model, profileTelegramInline) {
                                                    {
                                                        profileTelegramInline.value = true
                                                        model.openTelegramSignIn()
                                                    }
                                                }
                                                ProfileTab(scope, navigation.profileVehicleId, versionName, visibleSignIn, showTelegramInline)
                                            }
                                            AppTab.Studios -> StudiosTabSlot(scope)
                                        }
                                    }
                                }
                            }
                            // The sign-in dialog appears only on the Profile tab, only when no
                            // overlay is open, and only when sign-in is not already inline.
                            if (!overlayOpen && signIn != null && visibleSignIn == null && navigation.selectedTab == AppTab.Profile) {
                                SignInDialog(signIn, model)
                            }
                        }
                    }
                    // The client order overlay is drawn after the main content so it sits above
                    // it. Keying by order id rebuilds the dialog when a different order arrives.
                    val orderRoute = orderRouteState.value
                    if (orderRoute != null) {
                        val close = remember(model, orderRoute) { { model.closeClientOrder(orderRoute) } }
                        key(orderRoute.id) {
                            FullScreenDialog(onClose = close) {
                                StudioLinksWiring.OrderOverlay(scope, orderRoute, close)
                            }
                        }
                        // Sign-in may open over the order overlay, even though overlayOpen is true
                        // here.
                        if (signIn != null) SignInDialog(signIn, model)
                    } else if (overlayRoute != null) {
                        // Route overlays appear only when no order overlay is showing.
                        key(overlayRoute.id) { RouteOverlay(scope, overlayRoute) }
                    }
                    // In this branch the deletion flow has no pending screen, so it is shown as a
                    // dialog over the content.
                    deletion?.let { ProfileDeletionDialog(it, screen, model) }
                }
            }
        }
    }
}

/**
 * Wraps content in a single remembered movableContentOf. When the call moves within the tree, the
 * content's state moves with it instead of being recreated.
 */
@Composable
fun PersonalTabContent(content: @Composable () -> Unit) {
    // Movable so the tab content keeps its state when its place in the tree changes.
    val movable = remember { movableContentOf { inner: @Composable () -> Unit -> inner() } }
    movable(content)
}

/**
 * Builds the owner part of the navigation key. Example: ready records, account id "ABC" and tag
 * "ru" give "ru/account/abc". InUCarContent then appends "/" and the slot, giving
 * "ru/account/abc/" when there is no slot. Lowercasing with Locale.ROOT does not depend on the
 * device locale, and ids differing only in case share a key.
 */
fun personalNavigationKey(recordsReady: Boolean, accountId: String?, languageTag: String): String {
    val owner = when {
        !recordsReady -> "pending"
        accountId != null -> "account/" + accountId.lowercase(Locale.ROOT)
        else -> "guest"
    }
    return "$languageTag/$owner"
}

/**
 * Before records load, content is drawn without any wiring effects. After that, session setup runs
 * once per generation, the root effects of each wiring run on every composition, and content is
 * drawn only through PapersWiring.RootEffects.
 */
@Composable
private fun WiringRoot(scope: WiringScope, content: @Composable () -> Unit) {
    if (scope.records == null) {
        content()
        return
    }
    LaunchedEffect(scope.generation) {
        AccountWiring.sessionReady(scope)
        TryOnWiring.sessionReady(scope)
    }
    GarageWiring.RootEffects(scope)
    DirectoryWiring.RootEffects(scope)
    ServiceWiring.RootEffects(scope)
    TryOnWiring.RootEffects(scope)
    PapersWiring.RootEffects(scope, content)
}

/**
 * Closing any overlay consumes its pending route in the model.
 */
@Composable
private fun RouteOverlay(scope: WiringScope, event: PendingRoute) {
    val close = { scope.model.consumeRoute(event) }
    when (val route = event.route) {
        is ShellRoute.Policy -> FullScreenDialog(close) {
            PapersWiring.PolicyReminder(scope, route.vehicleId, route.recordId, close)
        }
        is ShellRoute.Accident -> {
            // Saved so the guide stays open across configuration changes. Its dialog is composed
            // after the Europrotocol dialog and stacks above it.
            var guideOpen by rememberSaveable { mutableStateOf(false) }
            FullScreenDialog(close) {
                PapersWiring.Europrotocol(scope, route, { guideOpen = true }, close)
            }
            if (guideOpen) {
                FullScreenDialog({ guideOpen = false }) {
                    EuroprotocolGuideChapter(Modifier.fillMaxSize(), { guideOpen = false })
                }
            }
        }
        is ShellRoute.Chat -> FullScreenDialog(close) {
            // The route's studio flag picks which side of the chat the messages show.
            val side = if (route.studio) StudioChatSide.Studio else StudioChatSide.Client
            DirectoryWiring.Messages(scope, side, route.dialogId, close)
        }
        else -> Unit
    }
}

/**
 * Shows the profile home when vehicleId is null and that vehicle's garage screen otherwise. The
 * inner holder keeps the home state saved while a vehicle is open. restoreGarageFocus is set
 * whenever a vehicle opens, and on return ProfileScreen is asked to restore vehicle focus. Its
 * callback then clears the flag.
 */
@Composable
private fun ProfileTab(
    scope: WiringScope,
    vehicleId: String?,
    versionName: String?,
    inlineSignIn: SignInState?,
    onStartTelegram: () -> Unit,
) {
    val model = scope.model
    val innerTabs = rememberSaveableStateHolder()
    var restoreGarageFocus by rememberSaveable { mutableStateOf(false) }
    if (vehicleId == null) {
        innerTabs.SaveableStateProvider("home") {
            val editorDirty = remember { mutableStateOf(false) }
            val rootAction = remember { mutableStateOf<(() -> Unit)?>(null) }
            // The tab is registered again for each generation, and the disposer returned by
            // registerTab runs on dispose. Unsaved profile edits hold the tab; re-selecting it runs
            // the root action the profile screen registered.
            DisposableEffect(scope.generation) {
                // Keyed on generation, so the previous registration is disposed before the tab
                // registers with a new controller.
                onDispose(scope.registerTab(AppTab.Profile, ProfileRouteController(editorDirty, rootAction)))
            }
            ProfileScreen(
                screen = scope.screen,
                model = model,
                versionName = versionName,
                onEditorDirty = { editorDirty.value = it },
                inlineTelegram = inlineSignIn,
                onStartTelegram = onStartTelegram,
                restoreVehicleFocus = restoreGarageFocus,
                onVehicleFocusRestored = { restoreGarageFocus = false },
                registerRootAction = { rootAction.value = it },
            )
        }
    } else {
        // Runs for each new vehicle id, marking that focus must be restored when the profile home
        // comes back.
        LaunchedEffect(vehicleId) { restoreGarageFocus = true }
        key(vehicleId) {
            // Keying by vehicle id gives each vehicle a fresh garage composition.
            GarageWiring.Garage(scope, vehicleId, remember(model) { model::closeVehicle })
        }
    }
}

/**
 * Without a studio, only the studio directory is shown. With a studio, a text button above it
 * clears regular mode, which turns studioFlag on and opens the workspace.
 */
@Composable
private fun StudiosTabSlot(scope: WiringScope) {
    val membership = StudioLinksWiring.membership(scope)
    if (scope.account?.studio == null) {
        DirectoryWiring.Studios(scope, membership, Modifier)
    } else {
        Column(modifier = Modifier) {
            InUCarButton(
                text = stringResource(R.string.studio_enter_workspace),
                onClick = remember(scope) { { scope.model.setStudioRegularMode(false) } },
                style = InUCarButtonStyle.Text,
            )
            // Weight makes the directory fill the column height left below the button.
            DirectoryWiring.Studios(scope, membership, Modifier.weight(1f))
        }
    }
}

/**
 * Opens a dialog at full width with SecureFlagPolicy.SecureOn, drawn inside a scaffold that gets a
 * fixed tab and a no-op tab selector. Dismissing it calls onClose.
 */
@Composable
private fun FullScreenDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        InUCarScaffold(AppTab.TryOn, { }, false, content = content)
    }
}

/**
 * While sign-in is busy, neither back nor an outside tap dismisses it. Because the window is not
 * fitted to system decor, system bar and IME insets are applied as padding, and the card is
 * centred with its width capped.
 */
@Composable
private fun SignInDialog(
    signIn: SignInState,
    model: InUCarViewModel,
    onDismiss: () -> Unit = model::dismissSignIn,
    euroRequestId: String? = null,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !signIn.busy,
            dismissOnClickOutside = !signIn.busy,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(InUCarSpacing.pageInset),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier
                    .widthIn(max = InUCarLayout.contentMaxWidth)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(InUCarRadius.large),
                color = InUCarPalette.elevated,
            ) {
                InUCarWarmCanvas {
                    SignInScreen(signIn, model, onDismiss, euroRequestId)
                }
            }
        }
    }
}

/**
 * Shows the sign-in sheet only for the email and code steps. Keying by request id rebuilds it for
 * each new request.
 */
@Composable
internal fun EuroEmailSignInDialog(
    state: SignInState,
    model: InUCarViewModel,
    requestId: String,
    onClose: () -> Unit,
) {
    if (state.isEmailSheet()) {
        key(requestId) {
            SignInDialog(state, model, onClose, requestId)
        }
    }
}

// Email entry and code confirmation are shown as a sheet dialog.
private fun SignInState.isEmailSheet(): Boolean =
    step is AuthStep.Email || step is AuthStep.Code

@Composable
private fun GuestWelcome(
    tab: AppTab,
    signIn: SignInState?,
    model: InUCarViewModel,
    overlayOpen: Boolean,
) {
    // The Telegram button below is shown only when this availability check is true.
    val showTelegram = rememberTelegramAvailability()
    InUCarScaffold(
        selectedTab = tab,
        onSelectTab = remember(model) { model::tapTab },
        showNavigation = false,
    ) {
        ProfileTryonGuide(
            onBack = remember(signIn, model) {
                {
                    // During the Telegram steps, back leaves the sign-in step. At any other step
                    // it finishes the welcome.
                    if (signIn?.step == AuthStep.PreparingTelegram || signIn?.step == AuthStep.Telegram) {
                        model.backFromSignIn()
                    } else {
                        model.finishWelcome()
                    }
                }
            },
        ) {
            when (signIn?.step) {
                AuthStep.PreparingTelegram -> Loading(R.string.profil_telegram_prepare)
                AuthStep.Telegram -> TelegramSignInStatus(signIn.busy, model)
                else -> {
                    val openEmailHint = stringResource(R.string.profil_open_email_hint)
                    InUCarButton(
                        text = stringResource(R.string.profil_welcome_start),
                        onClick = remember(model) { model::openEmailSignIn },
                        modifier = Modifier.semantics {
                            // Adds an accessibility label for the click action and leaves the
                            // button's own click handler in place.
                            onClick(label = openEmailHint, action = null)
                        },
                    )
                    if (showTelegram) {
                        InUCarButton(
                            text = stringResource(R.string.sign_in_telegram),
                            onClick = remember(model) { model::openTelegramSignIn },
                            style = InUCarButtonStyle.Secondary,
                        )
                    }
                    // Sign-in errors are shown only at the Choose step.
                    if (signIn?.step == AuthStep.Choose) {
                        signIn.error?.let { ErrorText(it) }
                    }
                    InUCarButton(
                        text = stringResource(R.string.profil_welcome_browse),
                        onClick = remember(model) { model::finishWelcome },
                        style = InUCarButtonStyle.Text,
                    )
                }
            }
        }
    }
    // The email or code sheet opens over the welcome unless an overlay is already open.
    if (!overlayOpen && signIn != null && signIn.isEmailSheet()) SignInDialog(signIn, model)
}

@Composable
internal fun Wordmark(style: TextStyle = InUCarType.display) {
    InUCarWordmark(style = style)
}

/**
 * Shows a loading state whose title is the given string resource.
 */
@Composable
internal fun Loading(@StringRes label: Int) {
    InUCarState(kind = InUCarStateKind.Loading, title = stringResource(label))
}

/**
 * Shows an error card. A retry action is added only when action is not null.
 */
@Composable
internal fun StatusPanel(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    action: (() -> Unit)? = null,
) {
    InUCarCard(modifier = modifier) {
        InUCarState(
            kind = InUCarStateKind.Error,
            title = title,
            message = description,
            layout = InUCarStateLayout.Card,
            action = action?.let {
                InUCarStateAction(
                    label = stringResource(R.string.retry),
                    onClick = it,
                )
            },
        )
    }
}

/**
 * Example: with attemptsLeft 2 and a message other than the attempts one, the result is the
 * message followed by the plural text for 2. The dedicated attempts message is formatted with the
 * count itself, or 0 when the count is null. Without a count, the plain message is shown.
 */
@Composable
internal fun ErrorText(error: UiError) {
    var message = stringResource(error.message)
    val attemptsLeft = error.attemptsLeft
    message = when {
        error.message == R.string.profil_auth_attempts_left -> stringResource(
            error.message,
            attemptsLeft ?: 0,
        )
        attemptsLeft != null -> "$message ${pluralStringResource(
            R.plurals.error_code_attempts_left,
            attemptsLeft,
            attemptsLeft,
        )}"
        else -> message
    }
    InUCarState(kind = InUCarStateKind.Error, title = message)
}
