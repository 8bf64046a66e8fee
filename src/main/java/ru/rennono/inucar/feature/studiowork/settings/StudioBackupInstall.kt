package ru.rennono.inucar.feature.studiowork.settings

import java.io.File
import java.io.IOException
import ru.rennono.inucar.feature.studiowork.StudioBookCodec
import ru.rennono.inucar.feature.studiowork.StudioBookFile
import ru.rennono.inucar.feature.studiowork.atomicWrite

/**
 * Installs a backup into the device store: every attachment the book names is checked first
 * (present, 1 byte to 40 MiB, a safe name), then the files are written and last the book itself
 * through [write]. A book in a newer format, on either side, is refused.
 */
@Throws(IOException::class)
internal fun installStudioBackup(
    bundle: StudioRestoreBundle,
    old: StudioBookFile,
    attachment: (String) -> File?,
    write: (ByteArray) -> Unit,
) {
    if (old.book.formatVersion > 1) throw IOException("Unsupported studio book format")
    val text = bundle.book.toString()
    if (StudioBookCodec.decode(text).book.formatVersion > 1) throw IOException("Unsupported studio book format")
    val files = StudioBackupCodec.requiredFilenames(bundle.book).associate { name ->
        val bytes = bundle.files[name] ?: throw IOException("Missing studio attachment")
        if (bytes.size !in 1..41_943_040) throw IOException("Invalid studio attachment size")
        val target = attachment(name) ?: throw IOException("Invalid studio attachment name")
        target to bytes
    }
    files.forEach { (target, bytes) -> atomicWrite(target, bytes) }
    write(text.toByteArray(Charsets.UTF_8))
}
