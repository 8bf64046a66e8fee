package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.State
import ru.rennono.inucar.data.SessionExpired

/**
 * Read the **current** session only, and fail closed. `null` when there is no handle (or the
 * scope has gone stale), and likewise when the session can no longer yield a token (it expired).
 */
internal suspend fun tryOnAccessToken(live: State<WiringScope>): String? {
    // Read the state once, so the handle and the currency check both come from the same scope.
    val scope = live.value
    val handle = scope.handle?.takeIf { scope.isCurrent() } ?: return null
    return try {
        scope.model.accessToken(handle)
    } catch (e: SessionExpired) {
        null
    }
}
