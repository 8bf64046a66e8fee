/*
 * Stages PDF bytes as export-pending/<uuid>.pdf: prepare writes the file, then consume reads and
 * deletes it, or discard just deletes it.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.File
import java.io.InputStream
import java.util.UUID

import ru.rennono.inucar.data.local.writeAtomically

/** Временный PDF для экспорта; при подготовке удаляются файлы старше суток. */
internal class EuroStagedExport(directory: File) {
    private val pending = File(directory, "export-pending")

    fun prepare(id: String, data: ByteArray) {
        // 86,400,000 ms is 24 hours; listFiles returns null for a missing folder, which skips the
        // sweep.
        val cutoff = System.currentTimeMillis() - 86_400_000
        pending.listFiles()?.filter { it.lastModified() < cutoff }?.forEach(File::delete)
        file(id).writeAtomically(data)
    }

    fun consume(id: String, copy: (InputStream) -> Unit) {
        val source = file(id)
        try {
            source.inputStream().use(copy)
        } finally {
            // Runs even when copy throws, so the staged file is read at most once.
            source.delete()
        }
    }

    fun discard(id: String) {
        file(id).delete()
    }

    /**
     * UUID.fromString throws on a malformed id, so each caller fails before the file is touched.
     */
    private fun file(id: String) = File(pending, "${UUID.fromString(id)}.pdf")
}
