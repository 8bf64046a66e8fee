/*
 * Ends one invite's guest session through the draft store, shaped as the CoroutineScope receiver
 * block that launch accepts.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.coroutines.CoroutineScope

private class EuroGuestEndSession(
    private val store: EuroDraftStore,
    private val invite: EuroInvite,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.endGuest(invite)
    }
}
