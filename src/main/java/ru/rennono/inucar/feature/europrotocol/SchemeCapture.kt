package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Один кадр схемы ДТП: файл в кэше и выданный для него через FileProvider [uri].
 *
 * [file] и [uri] указывают на один и тот же файл.
 */
internal class SchemeCapture(
    val file: File,
    val uri: Uri,
) {
    /**
     * Отзывает права на чтение и запись по [uri] и удаляет файл.
     * Ошибка отзыва игнорируется, файл удаляется в любом случае.
     */
    fun clean(context: Context) {
        runCatching {
            context.revokeUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        // Runs after the revoke attempt, so the file is deleted even when revoking throws.
        file.delete()
    }

    companion object {
        /**
         * Создаёт пустой файл под очередной кадр и адрес к нему.
         * Заодно удаляет из каталога файлы старше суток.
         *
         * @throws IOException если файл не удалось создать.
         * @throws IllegalArgumentException если FileProvider не выдал адрес для файла.
         */
        @Throws(IOException::class)
        fun allocate(context: Context): SchemeCapture {
            val dir = File(context.cacheDir, "garage-camera/euro-scheme").apply { mkdirs() }
            // Файлы старше суток считаются забытыми и удаляются.
            val gone = System.currentTimeMillis() - 24L * 60 * 60 * 1000
            // listFiles() returns null when the directory could not be created or read, and the
            // sweep is then skipped. The cutoff is 86,400,000 ms before now.
            dir.listFiles()?.filter { it.isFile && it.lastModified() < gone }?.forEach { it.delete() }
            // Случайное имя, чтобы кадры не пересекались.
            val file = File(dir, "${UUID.randomUUID()}.jpg").apply { check(createNewFile()) }
            try {
                val uri =
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.garage.photos",
                        file,
                    )
                return SchemeCapture(file, uri)
            } catch (e: Exception) {
                // Removes the empty file created above, so a failed URI lookup leaves no orphan
                // behind; the original exception is then rethrown unchanged.
                file.delete()
                throw e
            }
        }
    }
}
