/*
 * Stores each incident's notice as a zip in a per-account "archive" folder, with a JSON record
 * entry followed by a PDF entry. save builds the zip in memory and writes it atomically, skipping
 * the write when an identical copy already exists. list and find decode only the record, while
 * read checks both the record and the PDF header. migrate passes the PDF to a callback and deletes
 * the zip only if the callback agrees and the file still matches.
 */
package ru.rennono.inucar.feature.europrotocol

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import ru.rennono.inucar.data.local.writeAtomically

internal class EuroArchiveStore(
    root: File,
    accountId: String?
) {
    private val folder = File(euroAccountDirectory(root, accountId), "archive")

    fun save(item: EuroArchiveItem, pdf: ByteArray) {
        // The first five bytes must be the PDF signature, or require throws
        // IllegalArgumentException before anything is written.
        require(pdf.size >= 5 && pdf.copyOfRange(0, 5).decodeToString() == "%PDF-")
        val target = file(item.incidentId)
        // matches turns read failures into false, so a corrupt existing archive is overwritten
        // rather than kept.
        if (target.exists() && matches(target, item, pdf)) return
        val bytes = ByteArrayOutputStream().let { buffer ->
            ZipOutputStream(buffer).use { archive ->
                archive.putNextEntry(ZipEntry("record.json"))
                archive.write(
                    euroJson.encodeToString(EuroArchiveItem.serializer(), item)
                        .encodeToByteArray()
                )
                archive.closeEntry()
                archive.putNextEntry(ZipEntry("notice.pdf"))
                archive.write(pdf)
                archive.closeEntry()
            }
            buffer.toByteArray()
        }
        target.writeAtomically(bytes)
    }

    fun list(vehicleId: String): List<EuroArchiveItem> {
        if (!folder.exists()) return emptyList()
        // A missing folder means an empty archive, but a null from listFiles is an I/O failure and
        // is reported.
        val files = folder.listFiles() ?: throw IOException("Archive unavailable")
        return files.asSequence()
            .filter { it.extension == "zip" }
            .map(::metadata)
            .filter { it.vehicleId.equals(vehicleId, true) }
            .sortedByDescending { it.date }
            .toList()
    }

    /**
     * A non-UUID incidentId makes UUID.fromString throw IllegalArgumentException instead of
     * returning null.
     */
    fun find(incidentId: String, vehicleId: String): EuroArchiveItem? = file(incidentId)
        .takeIf(File::isFile)
        ?.let(::metadata)
        ?.takeIf {
            it.incidentId.equals(incidentId, true) && it.vehicleId.equals(vehicleId, true)
        }

    fun migrate(item: EuroArchiveItem, confirm: (ByteArray) -> Boolean): ByteArray? {
        val pdf = read(item)
        if (!confirm(pdf)) return null
        val source = file(item.incidentId)
        // The archive is deleted only if it still holds this exact record and PDF, so a copy
        // rewritten in between survives.
        if (source.isFile && matches(source, item, pdf)) source.delete()
        return pdf
    }

    fun read(item: EuroArchiveItem): ByteArray {
        ZipInputStream(file(item.incidentId).inputStream().buffered()).use { archive ->
            if (!(metadata(archive) == item && archive.nextEntry?.name == "notice.pdf")) {
                throw IOException("Document unavailable")
            }
            // The PDF entry is capped at 40 MiB.
            val pdf = archive.readNBytesCompat(40 * 1024 * 1024)
            if (!(pdf.size >= 5 && pdf.copyOfRange(0, 5).decodeToString() == "%PDF-")) {
                throw IOException("Document unavailable")
            }
            return pdf
        }
    }

    private fun matches(file: File, item: EuroArchiveItem, pdf: ByteArray) = try {
        metadata(file) == item && read(item).contentEquals(pdf)
    } catch (_: IOException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    private fun metadata(file: File) = ZipInputStream(file.inputStream().buffered()).use(::metadata)

    // The first archive entry is always the JSON record, followed by the PDF.
    private fun metadata(archive: ZipInputStream): EuroArchiveItem {
        if (archive.nextEntry?.name != "record.json") throw IOException("Archive unavailable")
        val value = euroJson.decodeFromString(
            EuroArchiveItem.serializer(),
            archive.readNBytesCompat(4 * 1024).decodeToString()
        )
        archive.closeEntry()
        return value
    }

    /**
     * UUID.toString is lowercase, so an uppercase incidentId maps to the same file as its
     * lowercase form.
     */
    private fun file(incidentId: String) =
        File(folder, "${UUID.fromString(incidentId)}.zip")
}

private fun ZipInputStream.readNBytesCompat(limit: Int): ByteArray {
    return ByteArrayOutputStream().use { output ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var count = read(buffer)
        while (count != -1) {
            // Comparing against limit minus count avoids int overflow. For example, with a limit
            // of 4096, 4000 bytes stored and 200 just read, 4000 > 3896, so it throws.
            if (output.size() > limit - count) throw IOException("Archive entry is too large")
            output.write(buffer, 0, count)
            count = read(buffer)
        }
        output.toByteArray()
    }
}
