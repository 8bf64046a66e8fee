/*
 * Models every state the app's UI can show as one sealed type, so a `when` over it must handle
 * every case. Startup, sign-out and failure states sit beside a guest state and a signed-in
 * account state that carries its own data.
 */
package ru.rennono.inucar.ui

import java.time.Instant

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.data.Wallet
import ru.rennono.inucar.ui.profile.ProfileIdentity

sealed interface Screen {
    data object Starting : Screen
    data object SigningOut : Screen
    data class LogoutFailed(val expired: Boolean) : Screen
    data object RestoreFailed : Screen
    /**
     * Both fields default to null, so `Guest()` builds a guest state with no sign-in state and no
     * error.
     */
    data class Guest(
        val signIn: SignInState? = null,
        val error: UiError? = null,
    ) : Screen
    /**
     * With the defaults, a new Account starts with `walletLoading` true and the garage set to
     * `Loading`, not syncing and with no sync error.
     */
    data class Account(
        val identity: ProfileIdentity,
        val handle: SessionHandle,
        val offlineLocal: Boolean,
        val email: String?,
        val wallet: Wallet? = null,
        val walletLoading: Boolean = true,
        val studio: StudioAccount? = null,
        val studioArchive: Instant? = null,
        val studioRegularMode: Boolean = false,
        val garage: GarageContent = GarageContent.Loading,
        val syncing: Boolean = false,
        val syncError: UiError? = null,
    ) : Screen
}
