/*
 * Refreshes the funnel inbox once immediately, then every 12 seconds, until the scope is
 * cancelled.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.studioFunnelRefresh(state: StudioWorkspaceState) {
    while (isActive) {
        state.refreshFunnelInbox()
        delay(12_000)
    }
}
