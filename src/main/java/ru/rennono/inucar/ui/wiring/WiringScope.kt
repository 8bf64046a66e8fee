package ru.rennono.inucar.ui.wiring

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.SyncTransport
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.shell.AppTab
import ru.rennono.inucar.ui.shell.TabRouteController

/**
 * Everything still tied to one signed-in account generation. Account updates and permission
 * requests made through it take effect only while it is the model's current scope.
 */
class WiringScope(
    val model: InUCarViewModel,
    val screen: Screen,
    val records: LocalRecords?,
    val generation: String,
    permissionRequests: PermissionRequests = PermissionRequests(),
) {
    /**
     * Fixed at construction: a scope built for a non-account screen never has an account or
     * handle.
     */
    val account: Screen.Account? = screen as? Screen.Account
    val handle: SessionHandle? get() = account?.handle
    val screenState: StateFlow<Screen> get() = model.screen
    val recordsState: StateFlow<LocalRecords?> get() = model.records
    /**
     * Looked up from the model on each read, so it follows this scope's handle.
     */
    val transport: SyncTransport? get() = handle?.let { model.syncTransport(it) }

    /** Fetched on demand from the model for this scope's handle. */
    val accessToken: suspend () -> String = {
        model.accessToken(handle) ?: throw ApiFailure(401, null)
    }

    fun isCurrent(): Boolean = model.isCurrent(this)

    fun updateAccount(change: (Screen.Account) -> Screen.Account) {
        // Dropped silently when the scope is stale or has no account.
        if (isCurrent()) handle?.let { model.updateAccount(it, change) }
    }

    /**
     * Fail-closed: a camera or notification request made outside the live generation is
     * answered `false`, never forwarded.
     */
    val permissions: PermissionRequests = PermissionRequests(
        camera = { reply -> if (isCurrent()) permissionRequests.camera(reply) else reply(false) },
        notifications = { reply ->
            if (isCurrent()) permissionRequests.notifications(reply) else reply(false)
        },
    )

    /**
     * Keyed by the generation string rather than by this scope; the returned callback undoes the
     * registration.
     */
    fun registerTab(tab: AppTab, controller: TabRouteController): () -> Unit =
        model.registerTab(generation, tab, controller)

    /**
     * Whether the account is a studio member: true for a known membership, false when the fetch
     * found none, null when unknown (no session, an own studio, a failed fetch, or this scope went
     * stale meanwhile).
     */
    suspend fun confirmedMemberResult(membership: StudioMembership?, handle: SessionHandle?): Boolean? =
        if (membership != null) {
            true
        } else if (handle != null && account?.studio == null) {
            try {
                val fetched = AccountWiring.withSession(handle, DirectoryWiring.accountApi::studioMembership)
                if (isCurrent()) fetched != null else null
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                null
            }
        } else {
            null
        }
}
