/*
 * Writes shared PDF bytes under a fresh random-UUID subfolder, first removing entries older than
 * 24 hours before now, and returns the written file.
 */
@file:JvmName("EuroStagedExportKt")

package ru.rennono.inucar.feature.europrotocol

import java.io.File
import java.util.UUID

import ru.rennono.inucar.data.local.writeAtomically

internal fun prepareEuroSharedPdf(directory: File, name: String, data: ByteArray, now: Long = System.currentTimeMillis()): File {
    directory.listFiles()?.filter { it.lastModified() < now - 86_400_000 }?.forEach { it.deleteRecursively() }
    val target = File(directory, "${UUID.randomUUID()}/$name")
    try {
        target.writeAtomically(data)
    } catch (error: Exception) {
        // Removes the partly created UUID folder before rethrowing.
        target.parentFile?.deleteRecursively()
        throw error
    }
    return target
}
