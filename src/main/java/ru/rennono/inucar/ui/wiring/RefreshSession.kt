package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.State
import java.io.IOException

// Refreshes the token through the handle of the live session for the same account.
private suspend fun refreshSession(
    live: State<WiringScope>,
    accountId: String,
    token: String,
): String? {
    val currentScope = live.value
    // A stale scope or another account yields null without calling the refresh.
    val handle = currentScope.handle?.takeIf {
        currentScope.isCurrent() && it.accountId == accountId
    } ?: return null
    val refreshed = AccountWiring.refreshAfter401(handle, token)
    // A null while the session is still live becomes IOException, read as transient.
    if (refreshed == null && handle.lifetime.isActive && currentScope.isCurrent()) {
        throw IOException("Session refresh temporarily unavailable")
    }
    return refreshed
}
