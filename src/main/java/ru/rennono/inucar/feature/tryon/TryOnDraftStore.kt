/*
 * Keeps one JSON look draft per account, plus one shared guest draft. The load method returns null
 * on any failure, and the save method writes atomically through writeTryOnFile.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable

class TryOnDraftStore(private val directory: File) {
    fun load(owner: String?): TryOnLook? = runCatching {
        val source = file(owner)
        // Empty files and files over 64 KiB throw here, and runCatching turns that into null.
        require(source.length() in 1..65_536)
        tryOnJson.decodeFromString<Draft>(source.readText()).takeIf { it.version == 1 }?.selection
    }.getOrNull()

    fun save(owner: String?, look: TryOnLook) = writeTryOnFile(
        file(owner),
        tryOnJson.encodeToString(Draft(1, look)).encodeToByteArray()
    )

    private fun file(owner: String?): File {
        // An owner that does not match tryOnIdentifier throws here. In the save method the
        // exception propagates, and in the load method it becomes null.
        owner?.let { require(tryOnIdentifier.matches(it)) }
        val scope = owner?.let { "account-$it" } ?: "guest"
        return File(directory, "$scope/look-draft.json")
    }

    @Serializable
    private data class Draft(val version: Int, val selection: TryOnLook)
}

/**
 * Writes through a temporary file in the target's directory that is synced and then atomically moved into place,
 * so a crash cannot leave a partially written file behind.
 */
internal fun writeTryOnFile(target: File, bytes: ByteArray) {
    val parent = checkNotNull(target.parentFile)
    Files.createDirectories(parent.toPath())
    // The temporary file sits beside the target, so ATOMIC_MOVE stays within one file store.
    val temporary = Files.createTempFile(parent.toPath(), "tryon-", ".tmp")
    try {
        FileOutputStream(temporary.toFile()).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        Files.move(
            temporary,
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    } finally {
        // After a successful move this finds nothing to delete. It only clears a leftover from a
        // failed write or move.
        Files.deleteIfExists(temporary)
    }
}
