/*
 * Stores serialized studio snapshots in one directory, one file per key, with caps on file count
 * and total bytes. The typed read and save methods convert between StudioSnapshot values and JSON
 * text, then hand off to readBytes and saveBytes, which do the disk work. Disk access is
 * synchronized on the store instance. Each write ends by trimming the least recently modified
 * files. I/O failures and serialization exceptions are caught and turned into null or a skipped
 * write.
 */
package ru.rennono.inucar.feature.studios

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

class StudiosSnapshotStore(
    private val directory: File,
    private val maximumFiles: Int = 100,
    private val maximumBytes: Long = 20L * 1024 * 1024,
) {
    /**
     * Bytes are decoded as UTF-8. Malformed JSON yields null, just like a missing file.
     */
    fun <T> read(key: String, codec: KSerializer<T>): StudioSnapshot<T>? {
        val bytes = readBytes(key) ?: return null
        return try {
            studiosJson.decodeFromString(StudioSnapshot.serializer(codec), bytes.decodeToString())
        } catch (_: SerializationException) {
            null
        }
    }

    fun <T> save(key: String, codec: KSerializer<T>, snapshot: StudioSnapshot<T>) {
        val encoded = studiosJson.encodeToString(
            StudioSnapshot.serializer(codec),
            snapshot,
        )
        saveBytes(key, encoded.encodeToByteArray())
    }

    @Synchronized
    fun readBytes(key: String): ByteArray? {
        val file = fileFor(key)
        // Rejects empty files and files above maximumBytes, so a 0-byte file reads as null.
        if (!file.isFile || file.length() !in 1..maximumBytes) return null
        return try {
            file.readBytes()
        } catch (_: IOException) {
            null
        }
    }

    @Synchronized
    fun saveBytes(key: String, bytes: ByteArray) {
        if (bytes.size > maximumBytes) return
        try {
            Files.createDirectories(directory.toPath())
            // Creating the temp file in the target directory keeps the atomic move on one file
            // system. Its .tmp suffix keeps it out of trim.
            val temporary = Files.createTempFile(directory.toPath(), "snapshot-", ".tmp")
            try {
                Files.write(temporary, bytes)
                Files.move(
                    temporary,
                    fileFor(key).toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                // After a successful move this finds nothing. After a failed write or move it
                // removes the leftover temp file.
                Files.deleteIfExists(temporary)
            }
            trim()
        } catch (_: IOException) {
        }
    }

    @Synchronized
    fun remove(key: String) {
        try {
            Files.deleteIfExists(fileFor(key).toPath())
        } catch (_: IOException) {
        }
    }

    // Deletes the oldest snapshots until both the file count and total size are within limits.
    private fun trim() {
        val files = directory
            .listFiles { file -> file.isFile && file.extension == "snapshot" }
            .orEmpty()
            .sortedBy { file -> file.lastModified() }
        var count = files.size
        var totalBytes = files.sumOf { file -> file.length() }
        for (file in files) {
            // Files are sorted oldest first, so with maximumFiles 100 and 103 files, at least the
            // three oldest go. A failed delete leaves the counters unchanged.
            if (count <= maximumFiles && totalBytes <= maximumBytes) break
            val length = file.length()
            if (file.delete()) {
                count--
                totalBytes -= length
            }
        }
    }

    /**
     * Hashing turns every key into a 64-hex-character name, so the key text itself never becomes a
     * path.
     */
    private fun fileFor(key: String): File =
        File(
            directory,
            MessageDigest.getInstance("SHA-256")
                .digest(key.encodeToByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte) } + ".snapshot",
        )
}
