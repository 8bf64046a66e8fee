/*
 * Copies a staged export into the chosen document via writeEuroPdf on the euroDisk context,
 * keeping writing true for the whole call; a failure reaches onError only while isCurrent still
 * holds.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

/**
 * Запись выполняется в NonCancellable, чтобы отмена родительской coroutine
 * не прерывала её.
 */
internal suspend fun finishEuroPdfWrite(
    isCurrent: () -> Boolean,
    onError: (Int) -> Unit,
    writing: MutableState<Boolean>,
    uri: Uri?,
    staged: EuroStagedExport,
    id: String,
    context: Context,
) {
    writing.value = true
    try {
        withContext(euroDisk + NonCancellable) {
            writeEuroPdf(uri, isCurrent, staged, id, context)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that the generic Exception branch below does not turn it
        // into a file error.
        throw cancelled
    } catch (_: Exception) {
        if (isCurrent()) onError(R.string.europrotocol_file_error)
    } finally {
        writing.value = false
    }
}
