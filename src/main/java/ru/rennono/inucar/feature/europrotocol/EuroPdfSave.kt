package ru.rennono.inucar.feature.europrotocol

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

/**
 * «Сохранить»: байты кладутся во временное хранилище под новым id, после чего
 * открывается выбор файла. Если экспорт запрещён или произошла ошибка,
 * временная копия удаляется.
 */
internal suspend fun saveEuroPdf(
    bytes: ByteArray,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    name: String,
    onError: (Int) -> Unit,
    writing: MutableState<Boolean>,
    staged: EuroStagedExport,
    exportAllowed: State<(ByteArray) -> Boolean>,
    pending: MutableState<String?>,
) {
    // A fresh random id per save keeps one press from touching a copy staged by another.
    val id = UUID.randomUUID().toString()
    writing.value = true
    try {
        try {
            withContext(euroDisk) { staged.prepare(id, bytes) }
            if (exportAllowed.value(bytes)) {
                // id запоминается до launch, чтобы результат выбора файла нашёл копию.
                pending.value = id
                launcher.launch(name)
            } else {
                // NonCancellable makes sure the refused copy is removed even when the coroutine is
                // being cancelled.
                withContext(NonCancellable + euroDisk) { staged.discard(id) }
            }
        } catch (cancelled: CancellationException) {
            // The copy is removed first. The cancellation is then rethrown so the caller's scope
            // still ends.
            withContext(NonCancellable + euroDisk) { staged.discard(id) }
            throw cancelled
        } catch (_: Exception) {
            // This clears an id that may have been set before launch failed, so a later picker
            // result looks for no discarded copy.
            pending.value = null
            withContext(euroDisk) { staged.discard(id) }
            // No error is shown if export is refused at this point.
            if (exportAllowed.value(bytes)) onError(R.string.europrotocol_file_error)
        }
    } finally {
        // Reset on every path, including cancellation.
        writing.value = false
    }
}
