package ru.rennono.inucar.data.local

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Writes into a synced temp file next to the target, then atomically moves it over the target.
fun File.writeAtomically(bytes: ByteArray) {
    val target = this
    val parent = checkNotNull(target.parentFile)
    // mkdirs returns false for an existing directory too.
    if (!parent.mkdirs() && !parent.isDirectory) {
        throw IOException("Storage directory unavailable")
    }
    // The temp file sits in the target's directory, so the move stays on one filesystem as
    // ATOMIC_MOVE requires.
    val temp = File.createTempFile(".write-", ".tmp", parent)
    try {
        FileOutputStream(temp).use { stream ->
            stream.write(bytes)
            stream.fd.sync()
        }
        Files.move(
            temp.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    } finally {
        // After a successful move this finds nothing; it only clears leftovers on failure.
        temp.delete()
    }
}
