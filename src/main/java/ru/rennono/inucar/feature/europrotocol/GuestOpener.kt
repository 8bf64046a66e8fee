/*
 * Opens the stored guest for the incoming invite; check throws IllegalStateException instead when
 * the request is no longer current.
 */
package ru.rennono.inucar.feature.europrotocol

@Suppress("BlockingMethodInNonBlockingContext")
internal class GuestOpener(
    private val isCurrent: () -> Boolean,
    private val store: EuroDraftStore,
    private val incoming: EuroGuestVisit,
) {
    internal suspend operator fun invoke(): StoredEuroGuest {
        check(isCurrent())
        return store.openGuest(incoming.invite)
    }
}
