package ru.rennono.inucar.feature.europrotocol

/**
 * Loads the stored draft if the request is still current. Guest expiry is
 * best-effort cleanup: a failure there is ignored and the draft still loads.
 */
internal class StoredDraftLoader(
    private val isCurrent: () -> Boolean,
    private val store: EuroDraftStore,
) {
    internal suspend operator fun invoke(): EuroDraft {
        // A stale request throws IllegalStateException here, before any store call.
        check(isCurrent())
        runCatching { store.expireGuests() }
        return store.load()
    }
}
