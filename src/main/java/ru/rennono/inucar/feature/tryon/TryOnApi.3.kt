/*
 * Fetches an owner's try-on wallet as JSON using a bearer token and caps the response body at 1
 * MiB. A 401 triggers one session refresh under a shared mutex and a single retry, while other
 * errors propagate. The body is decoded as a WalletEnvelope and resolved.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import okhttp3.Request

class TryOnApi {
    /**
     * Shared by every call on this instance, so concurrent 401 responses refresh the session one
     * at a time.
     */
    private val accountMutex: Mutex = Mutex()

    private class Session(val owner: String, val token: String)

    /** Возвращает кошелёк примерок владельца; при ответе 401 обновляет сессию и повторяет запрос. */
    suspend fun wallet(owner: String): TryOnWallet {
        val url = endpoint("wallet")
        var session = checkOwner(owner)
        suspend fun load(activeSession: Session): String = execute(
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer ${activeSession.token}")
                .build(),
            // Ответ ограничен 1 МиБ
            1048576
        ).decodeToString()

        val rawResponse = try {
            load(session)
        } catch (error: TryOnHttpError) {
            if (error.status != 401) throw error

            val rejectedToken = session.token
            accountMutex.withLock {
                session = refreshSession(owner, rejectedToken)
            }

            // Any failure of the retry, including another 401, is not caught here and propagates
            // to the caller.
            load(session)
        }
        return tryOnJson.decodeFromString<WalletEnvelope>(rawResponse).resolved()
    }

}
