/*
 * Stores the session and a clear marker that pendingClear reports until clearMarker removes it;
 * read fails with separate storage or decoding errors.
 */
package ru.rennono.inucar.data

/** Хранилище текущей auth-сессии. */
interface SessionPersistence {
    @Throws(SessionStorageFailure::class, SessionUnreadable::class)
    suspend fun read(): StoredSession?

    suspend fun save(session: StoredSession)

    suspend fun markForClear(reason: SessionClearReason)

    /**
     * By default a deletion is only recorded as a SignedOut clear marker, and accountId is not
     * used.
     */
    suspend fun markForDeletion(accountId: String) {
        markForClear(SessionClearReason.SignedOut)
    }

    suspend fun markSignedOutData(accountId: String) {
    }

    /**
     * The signed-out-data defaults do nothing, clearing reports success, and nothing is ever
     * pending.
     */
    suspend fun clearSignedOutData(accountId: String): Boolean = true

    suspend fun pendingSignedOutData(): Set<String> = emptySet()

    suspend fun clearSignedOutDataMarker(accountId: String) {
    }

    suspend fun pendingClear(): SessionClearReason?

    @Throws(SessionStorageFailure::class)
    suspend fun clear()

    suspend fun clearMarker()
}
