package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * Записывает временную копию в выбранный документ (режим `"wt"`). Если файл
 * не выбран или запрос уже неактуален, копия удаляется.
 */
internal suspend fun writeEuroPdf(
    uri: Uri?,
    isCurrent: () -> Boolean,
    staged: EuroStagedExport,
    id: String,
    context: Context,
) {
    // A null uri means no file was chosen. A stale request must not write. Both paths remove the
    // copy.
    if (uri == null || !isCurrent()) {
        staged.discard(id)
        return
    }
    staged.consume(id) { stream ->
        val output = context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("File unavailable")
        output.use { stream.copyTo(it) }
    }
}
