/*
 * Turns a content Uri the user picked into a ServiceAttachment record, paired with the string that
 * the local blob store returns for the saved bytes. All of the work runs on the IO dispatcher.
 * Photos go through importGaragePhoto and are named from the local date and time. Other files are
 * classified as pdf, image or other from their extension and MIME type, then read into memory
 * under a size cap and stored with blobs.put.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.importGaragePhoto

private val ServicePhotoTime: DateTimeFormatter =
        DateTimeFormatter.ofPattern("HH:mm", AppLanguage.Russian.formatLocale)

/**
 * Returns the Russian day-month text and the HH:mm time of the instant in the given zone. These
 * are the two format arguments of the photo file name string.
 */
fun servicePhotoNameParts(instant: Instant, zone: ZoneId): Pair<String, String> {
    val dateTime = instant.atZone(zone)
    return AppLanguage.Russian.dayMonth(dateTime.toLocalDate()) to
            dateTime.format(ServicePhotoTime)
}

private suspend fun readAttachment(
    context: Context,
    books: ServiceBooks,
    uri: Uri,
    photo: Boolean,
): Pair<ServiceAttachment, String> = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val id = books.local.newId()
    val createdAt = Instant.now()
    if (photo) {
        val stored = importGaragePhoto(resolver, uri, books.local.blobs)
        // The size is taken by reading the stored blob back; if that read gives null, the import
        // fails with IOException.
        val bytes = books.local.blobs.read(stored)
            ?: throw IOException("Missing image")
        val (date, time) = servicePhotoNameParts(createdAt, ZoneId.systemDefault())
        val disk = context.getString(R.string.service_photo_filename, date, time)
        return@withContext Pair(
            ServiceAttachment(
                id = id,
                fileName = "$id.jpg",
                displayName = disk,
                type = "image",
                size = bytes.size,
                createdAt = createdAt,
            ),
            stored,
        )
    }

    val cursor: Cursor? = resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
    )
    val source = cursor?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    // An extension is kept only if it is 1 to 10 lowercase letters or digits, otherwise it is
    // empty. For example, "Check.PDF" gives "pdf" and "notes" gives "".
    val extension = source
        ?.substringAfterLast('.', missingDelimiterValue = "")
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.matches(Regex("[a-z0-9]{1,10}")) }
        .orEmpty()
    val mime = resolver.getType(uri).orEmpty()
    // Either signal is enough, so a "scan.bin" whose MIME type is image/png still becomes "image".
    val type = when {
        extension == "pdf" || mime == "application/pdf" -> "pdf"
        extension in setOf("jpg", "jpeg", "png", "heic", "heif", "gif", "tiff", "webp") ||
            mime.startsWith("image/") -> "image"
        else -> "other"
    }
    val paperName = when (type) {
        "pdf" -> R.string.service_paper_pdf
        "image" -> R.string.service_paper_photo
        else -> R.string.service_paper_file
    }
    // If the name is blank after cleaned(80), the localized label for the type is used instead.
    val disk = source.orEmpty().cleaned(80).ifBlank { context.getString(paperName) }
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val data = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        // Reads in 64 KiB chunks and checks the cap before each write, so the buffer never exceeds
        // 40 MiB; a file of exactly 40 MiB passes.
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            // Attachments are limited to 40 MiB.
            if (data.size() + read > 40 * 1024 * 1024) {
                throw AttachmentTooLarge()
            }
            data.write(buffer, 0, read)
        }
        data.toByteArray()
    } ?: throw IOException("Missing attachment")
    if (bytes.isEmpty()) {
        throw IOException("Empty attachment")
    }
    val fileName = if (extension.isEmpty()) id else "$id.$extension"
    // A storage failure surfaces as AttachmentWriteFailure, which keeps it distinct from the
    // IOExceptions thrown for missing or empty input.
    val stored = try {
        books.local.blobs.put(bytes)
    } catch (cause: IOException) {
        throw AttachmentWriteFailure(cause)
    }
    Pair(
        ServiceAttachment(
            id = id,
            fileName = fileName,
            displayName = disk,
            type = type,
            size = bytes.size,
            createdAt = createdAt,
        ),
        stored,
    )
}
