/*
 * Stores one InteriorLook as JSON in a file. load decodes it with tryOnJson, and save encodes it
 * and calls writeInteriorFile. That function first creates any missing parent directories, then
 * writes a synced temp file in the same directory, atomically moves it over the target and syncs
 * the directory.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import ru.rennono.inucar.feature.tryon.tryOnJson

class InteriorLookStore(private val file: File) {
    fun load(): InteriorLook = try {
        // Only a missing file falls back to an empty look; malformed JSON still throws.
        tryOnJson.decodeFromString<InteriorLook>(Files.newBufferedReader(file.toPath()).use { it.readText() })
    } catch (_: NoSuchFileException) {
        InteriorLook()
    }

    fun save(look: InteriorLook) {
        writeInteriorFile(file, tryOnJson.encodeToString(look))
    }
}

fun writeInteriorFile(file: File, value: String) {
    val directory = checkNotNull(file.parentFile)
    createInteriorDirectory(directory)
    // The temp file sits in the target's directory, so the atomic move stays within one
    // filesystem.
    val pending = Files.createTempFile(directory.toPath(), ".interior-", ".tmp")
    try {
        FileOutputStream(pending.toFile()).use { output ->
            output.write(value.encodeToByteArray())
            output.fd.sync()
        }
        Files.move(
            pending,
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        syncInteriorDirectory(directory)
    } finally {
        // This does nothing after a successful move, and removes the leftover temp file when
        // writing or moving failed.
        Files.deleteIfExists(pending)
    }
}

@Throws(IOException::class)
fun createInteriorDirectory(directory: File) {
    // Каталоги, которых ещё нет: от самого вложенного вверх.
    val firstCreated = generateSequence(directory) { it.parentFile }
        .takeWhile { !it.isDirectory }
        .toList()
    Files.createDirectories(directory.toPath())
    if (firstCreated.isNotEmpty()) syncInteriorDirectory(directory)
    for (created in firstCreated) {
        // Example: if only /a exists and directory is /a/b/c, firstCreated is [/a/b/c, /a/b], so
        // /a/b/c, /a/b and /a are synced.
        created.parentFile?.let { syncInteriorDirectory(it) }
    }
}

fun syncInteriorDirectory(directory: File) {
    try {
        FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
    } catch (_: IOException) {
        // Синхронизация каталога доступна не на всех платформах; её сбой не мешает сохранению.
    } catch (_: UnsupportedOperationException) {
        // См. catch IOException.
    }
}
