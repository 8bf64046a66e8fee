/*
 * Produces a EuroSketch from photos and a note by handing two callbacks to generateEuroScheme, one
 * to submit the photos and note and one to fetch status by id. Each callback runs an EuroSchemeApi
 * call with the token from AccountWiring.withSession. If generateEuroScheme returns null, the
 * runner throws IOException.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.State

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.europrotocol.EuroSchemeApi
import ru.rennono.inucar.feature.europrotocol.EuroSketch
import ru.rennono.inucar.feature.europrotocol.generateEuroScheme

/**
 * The scope is read from the State on each callback instead of being captured once, so replacing
 * it mid-run makes the next callback throw CancellationException.
 */
internal class EuroSchemeRunner(
    private val session: SessionHandle,
    private val currentScope: State<WiringScope>,
    private val api: EuroSchemeApi,
) {
    /**
     * Submits the photos and note, then polls the sketch status; each backend call first
     * checks that the current scope is still current and cancels otherwise.
     */
    suspend operator fun invoke(
        photos: List<ByteArray>,
        note: String,
    ): EuroSketch {
        return generateEuroScheme(
            submit = {
                if (!currentScope.value.isCurrent()) throw CancellationException()
                AccountWiring.withSession(session) { token ->
                    withContext(Dispatchers.Default) {
                        // Only the submit call is moved to Dispatchers.Default; the status call
                        // runs in the caller's context.
                        api.submit(photos, note, token)
                    }
                }
            },
            status = { id ->
                if (!currentScope.value.isCurrent()) throw CancellationException()
                AccountWiring.withSession(session) { token -> api.status(id, token) }
            },
        ) ?: throw IOException("Scheme not ready in time")
    }
}
