/*
 * Chooses whether the Studios tab shows the studio member screen or the wrapped content, and may
 * draw a member notice on top of either one. State comes from scope.model.studioMember and
 * model.orderRoute. Two effects react to the guest sign-in flow closing and to pending Join
 * routes. The member screen appears only when a session handle exists, the scope is current, the
 * member mode is attached to that handle, and the state is joining or visible. The chat entry is
 * built for a single membership, and its callbacks recheck isStudioChatCurrent before they act.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.studiowork.chat.StudioChatEntryButton
import ru.rennono.inucar.feature.studiowork.chat.StudioChatSide
import ru.rennono.inucar.feature.studiowork.chat.rememberStudioChatStore
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.InUCarScaffold
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute
import ru.rennono.inucar.ui.shell.StudioMemberMode
import ru.rennono.inucar.ui.shell.StudioMemberNotice
import ru.rennono.inucar.ui.shell.StudioMemberScreen
import ru.rennono.inucar.ui.shell.memberChatMembership
import ru.rennono.inucar.ui.wiring.WiringScope

@Composable
fun StudioMemberRoot(
    scope: WiringScope,
    route: PendingRoute?,
    content: @Composable () -> Unit,
) {
    val model = scope.model
    val studioMember = model.studioMember
    val memberState by studioMember.state.collectAsStateWithLifecycle()
    val orderRoute by model.orderRoute.collectAsStateWithLifecycle()
    val handle = scope.handle
    val guest = scope.screen as? Screen.Guest
    val signInOpen = guest?.signIn != null
    // Keyed on scope.generation, so each new generation starts at false. The flag holds the
    // previous signInOpen value, which lets the effect below see the change from open to closed.
    var guestWasSigningIn by remember(scope.generation) { mutableStateOf(false) }

    // A guest closing the sign-in flow drops the pending invitation.
    LaunchedEffect(signInOpen) {
        if (guest == null) return@LaunchedEffect
        // Cancels only on a true-to-false change. If sign-in was open and is now closed, the
        // invitation is cancelled; the first run with sign-in closed and the flag still false does
        // nothing.
        if (!signInOpen && guestWasSigningIn) studioMember.cancelGuestInvitation()
        guestWasSigningIn = signInOpen
    }

    // Reruns when the route id or the generation changes. A route that is not a Join, or that is
    // inactive for this generation, is left untouched.
    LaunchedEffect(route?.id, scope.generation) {
        if (route == null) return@LaunchedEffect
        val join = route.route as? ShellRoute.Join ?: return@LaunchedEffect
        if (!scope.isCurrent() || !route.isActive(scope.generation)) return@LaunchedEffect
        // The invitation is opened and the route consumed only when the model's member route
        // matches this pending route; otherwise the route stays unconsumed.
        if (model.memberRoute.value?.matches(route) == true) {
            model.openStudioInvitation(join.token)
            model.consumeStudioInvitation(route)
        }
    }

    // While joining, the member screen replaces the content even before it is visible; the
    // caller's content is shown in every other case.
    val showMember = handle != null && scope.isCurrent() && studioMember.isAttached(handle) &&
        (memberState.joining || memberState.visible)
    if (handle != null && showMember) {
        InUCarScaffold(
            selectedTab = AppTab.Studios,
            onSelectTab = model::tapTab,
        ) {
            if (memberState.joining) {
                InUCarState(
                    kind = InUCarStateKind.Loading,
                    title = stringResource(R.string.profil_member_joining),
                    layout = InUCarStateLayout.Card,
                )
            } else {
                // Changing the generation, membership id or role discards the screen's remembered
                // state, so a different membership or role never reuses the old composition.
                key(scope.generation, memberState.membership?.membershipId, memberState.membership?.role) {
                    // The chat slot draws nothing when memberChatMembership yields null. Otherwise
                    // it builds a chat store for that membership id.
                    StudioMemberScreen(
                        state = memberState,
                        mode = studioMember,
                        offlineLocal = scope.account?.offlineLocal == true,
                        chat = {
                            memberChatMembership(memberState)?.let { membershipId ->
                                val chatStore = rememberStudioChatStore(
                                    accountId = handle.accountId,
                                    side = StudioChatSide.Member,
                                    accessToken = scope.accessToken,
                                    membershipId = membershipId,
                                    syncStudio = {
                                        studioMember.refreshAfterChatBooking(
                                            account = handle,
                                            membershipId = membershipId,
                                            isCurrent = scope::isCurrent,
                                        )
                                    },
                                    scopeIsCurrent = {
                                        isStudioChatCurrent(scope, studioMember, handle, membershipId)
                                    },
                                    onRoleUnavailable = {
                                        if (isStudioChatCurrent(scope, studioMember, handle, membershipId)) {
                                            // A role-unavailable report refreshes member state
                                            // only while this membership is still current, so
                                            // callbacks from an outdated chat are ignored.
                                            studioMember.refresh()
                                        }
                                    },
                                )
                                StudioChatEntryButton(chatStore, onRefreshDock = studioMember::refresh)
                            }
                        },
                    )
                }
            }
        }
    } else {
        content()
    }

    // Checked separately from the screen branch. The notice is hidden while an order route is
    // pending or sign-in is open.
    if (
        orderRoute == null &&
        !signInOpen &&
        scope.isCurrent() &&
        studioMember.isAttached(handle)
    ) {
        StudioMemberNotice(
            state = memberState,
            dismiss = studioMember::dismissNotice,
            signIn = if (
                scope.screen is Screen.Guest &&
                studioMember.hasInvitation
            ) {
                {
                    // The notice is dismissed before email sign-in opens, so it is not left over
                    // the sign-in flow.
                    studioMember.dismissNotice()
                    model.openEmailSignIn()
                }
            } else {
                // With no sign-in action, the notice offers only dismiss and cancel.
                null
            },
            cancelInvitation = studioMember::cancelGuestInvitation,
        )
    }
}

/**
 * True only if the scope is current, the mode is attached to this handle, and the state's chat
 * membership still equals the id captured when the chat store was built. For example, if the
 * captured id no longer matches after the membership changes, this returns false and the callbacks
 * do nothing.
 */
private fun isStudioChatCurrent(
    scope: WiringScope,
    mode: StudioMemberMode,
    handle: SessionHandle,
    membershipId: String,
): Boolean = scope.isCurrent() &&
    mode.isAttached(handle) &&
    memberChatMembership(mode.state.value) == membershipId
