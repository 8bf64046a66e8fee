/*
 * Decodes the input on the IO dispatcher, rejects unrecognised input, then stores a timestamped
 * candidate snapshot and pushes the result into the caller's Compose states. The finally block
 * resets busy on every exit, including the early invalid-input return.
 */
package ru.rennono.inucar.feature.dossier

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.handbook.VinDecoder

/** Decodes the input and saves it as a future-vehicle candidate. */
internal suspend fun saveCandidate(
    local: LocalRecords,
    context: Context,
    input: String,
    error: MutableState<Int?>,
    lastSaved: MutableState<JsonObject?>,
    selectedId: MutableState<String?>,
    raw: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only the decoder call runs on Dispatchers.IO; the code after it runs back on the
        // caller's context.
        val decoded = withContext(Dispatchers.IO) { VinDecoder.decode(context, input) }
        if (!decoded.isRecognized) {
            error.value = R.string.garage_future_invalid
            return
        }
        val id = local.newId()
        val entity = candidateSnapshot(id, decoded, Instant.now())
        local.saveItem("dossier", "candidates", id, entity)
        // These states change only after saveItem returns, so a failed save keeps the previous
        // selection and the typed input.
        lastSaved.value = entity
        selectedId.value = id
        raw.value = ""
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = R.string.garage_save_retry
    } finally {
        busy.value = false
    }
}
