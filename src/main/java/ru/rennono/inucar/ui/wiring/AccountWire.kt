/*
 * Declares the account and session operations the UI wiring calls: startup and restore, getting a
 * SessionManager through the supplied factory, running a block with a String tied to a session
 * handle, and retrying after an HTTP 401 with the rejected value. It also covers per-scope cleanup
 * and studio sync, purging an account, and streams for notification permission and settings.
 */
package ru.rennono.inucar.ui.wiring

import android.content.Context

import androidx.compose.runtime.Composable

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.StudioAccount
import ru.rennono.inucar.feature.notifications.ReminderSettings

internal interface AccountWire {
    fun start(context: Context)

    suspend fun restore(context: Context)

    fun sessions(context: Context, create: () -> SessionManager): SessionManager

    suspend fun <T> withSession(
        handle: SessionHandle,
        block: suspend (String) -> T,
    ): T?

    suspend fun refreshAfter401(handle: SessionHandle, rejected: String): String?

    @Composable
    fun contentPolicy(scope: WiringScope): Boolean

    fun onScopeExit(scope: WiringScope)

    suspend fun confirmedStudioStorage(scope: WiringScope, studio: StudioAccount?)

    suspend fun syncStudioNow(scope: WiringScope): Boolean

    /**
     * Default is a no-op.
     */
    suspend fun sessionReady(scope: WiringScope) {}

    suspend fun purgeDeletedAccount(context: Context, id: String)

    fun notificationPermissions(context: Context): Flow<Boolean>

    fun notificationSettings(context: Context): StateFlow<ReminderSettings>
}
