package ru.rennono.inucar.ui.wiring

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.tryon.TryOnNotices
import ru.rennono.inucar.feature.tryon.TryOnSessionHints

// Retains the session hints for the current generation and hands pending
// notices over to the current account owner.
internal suspend fun retainSessionHints(
    scope: WiringScope,
    context: Context,
    live: State<WiringScope>,
) {
    // A stale scope returns before retaining, so an old generation cannot overwrite the hints of a
    // newer one.
    if (!scope.isCurrent()) return
    TryOnSessionHints.retain(scope.generation)
    val owner = scope.handle?.accountId
    // Runs off the main thread.
    withContext(Dispatchers.IO) {
        // Runs even when owner is null; only the flush needs an account.
        TryOnNotices.retainOwner(context, owner)
        if (owner != null) {
            // Flush only while this scope's handle is still the live one.
            TryOnNotices.flush(context, owner) {
                // Reads the live state, not the captured scope, so a handle replaced meanwhile
                // fails the check.
                live.value.isCurrent() && live.value.handle === scope.handle
            }
        }
    }
}
