package ru.rennono.inucar.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerializationException

/** Corrupted session data is replaced with empty preferences. */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "inucar_session",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * The session kept in the DataStore "inucar_session": the stored session as JSON, and the marker of
 * a clear that has not finished yet. Storage errors surface as [SessionStorageFailure].
 */
class SessionStore(private val store: DataStore<Preferences>) : SessionPersistence {
    constructor(context: Context) : this(context.applicationContext.sessionDataStore)

    override suspend fun read(): StoredSession? {
        val raw = storage { store.data.first()[SESSION] } ?: return null
        return try {
            apiJson.decodeFromString(StoredSession.serializer(), raw)
        } catch (_: SerializationException) {
            legacy(raw) ?: throw SessionUnreadable()
        } catch (_: IllegalArgumentException) {
            legacy(raw) ?: throw SessionUnreadable()
        }
    }

    override suspend fun save(session: StoredSession) {
        val raw = apiJson.encodeToString(StoredSession.serializer(), session)
        storage { store.edit { it[SESSION] = raw } }
    }

    override suspend fun markForClear(reason: SessionClearReason) {
        storage { store.edit { it[PENDING_CLEAR] = reason.name } }
    }

    override suspend fun pendingClear(): SessionClearReason? {
        val raw = storage { store.data.first()[PENDING_CLEAR] } ?: return null
        // An unknown marker still means a clear was interrupted; it is finished as a sign-out.
        return SessionClearReason.entries.firstOrNull { it.name == raw } ?: SessionClearReason.SignedOut
    }

    override suspend fun clear() {
        storage { store.edit { it.remove(SESSION) } }
    }

    override suspend fun clearMarker() {
        storage { store.edit { it.remove(PENDING_CLEAR) } }
    }

    /** Drops a stored session that can no longer be decoded, so the app starts signed out. */
    suspend fun resetUnreadable() {
        storage { store.edit { it.remove(SESSION) } }
    }

    /** The first format kept only the account id and the refresh token. */
    private fun legacy(raw: String): StoredSession? = try {
        val old = apiJson.decodeFromString(LegacySession.serializer(), raw)
        StoredSession(account = Account(old.accountId), refreshToken = old.refreshToken)
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    private inline fun <T> storage(block: () -> T): T = try {
        block()
    } catch (_: IOException) {
        throw SessionStorageFailure()
    }

    private companion object {
        val SESSION = stringPreferencesKey("session")
        val PENDING_CLEAR = stringPreferencesKey("pending_clear")
    }
}
