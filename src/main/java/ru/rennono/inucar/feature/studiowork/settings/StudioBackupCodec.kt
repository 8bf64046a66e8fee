/*
 * Packs a studio book and its attachment files into one JSON backup, and reads such backups back.
 * Attachments are found by walking the book JSON for string values under keys named fileName or
 * ending in FileName. write streams each attachment as Base64 under that name, and decode turns
 * the Base64 back into bytes. stage ties these together: it snapshots the book, resolves each
 * referenced file, writes the backup, then re-reads the store and fails if the book changed
 * meanwhile.
 */
package ru.rennono.inucar.feature.studiowork.settings

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.rennono.inucar.feature.studiowork.StudioBookCodec
import ru.rennono.inucar.feature.studiowork.StudioBookStore
import ru.rennono.inucar.feature.studiowork.requireStudioScope

/** Shared bounded decode/validation and export writer for studio backups. */
object StudioBackupCodec {
    fun filenames(value: JsonElement): Set<String> = filenames(value, requireSafe = false)
    fun requiredFilenames(value: JsonElement): Set<String> = filenames(value, requireSafe = true)

    private fun filenames(value: JsonElement, requireSafe: Boolean): Set<String> = buildSet {
        fun visit(node: JsonElement) {
            when (node) {
                is JsonObject -> node.forEach { (key, child) ->
                    val name = (child as? JsonPrimitive)?.takeIf { it.isString }?.content
                    // A matching key is not descended into, but a matching key whose value is not
                    // a string is still walked as an ordinary child.
                    if ((key == "fileName" || key.endsWith("FileName")) && name != null) {
                        if (safeName(name)) {
                            add(name)
                        } else {
                            // Empty names are skipped in both modes; other unsafe names are
                            // dropped silently unless requireSafe is set.
                            if (requireSafe && name.isNotEmpty()) throw IOException("Invalid studio attachment name")
                        }
                    } else visit(child)
                }
                is JsonArray -> node.forEach(::visit)
                else -> Unit
            }
        }
        visit(value)
    }
    /**
     * For example "cover_1.png" passes, while ".hidden", "a..b" and "a/b" fail, since separators
     * are outside the allowed characters.
     */
    fun safeName(value: String): Boolean =
        value.length in 1..128 && !value.startsWith('.') && !value.contains("..") &&
            value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }

    fun decode(text: String): StudioRestoreBundle {
        val root = Json.parseToJsonElement(text) as? JsonObject ?: throw IOException()
        val book = root.obj("book") ?: throw IOException()
        val files = root.obj("files") ?: throw IOException()
        // The book is fully decoded first, so a malformed book, a version above 1, or an unsafe
        // file key fails before any Base64 is decoded.
        if (StudioBookCodec.decode(book.toString()).book.formatVersion > 1 || !files.keys.all(::safeName)) throw IOException()
        return StudioRestoreBundle(book, files.mapValues { (key, _) ->
            val encoded = files.string(key) ?: throw IOException()
            // Base64 length of the largest attachment accepted by write
            if (encoded.length > 55_924_056) throw IOException()
            Base64.getDecoder().decode(encoded)
        })
    }
    fun write(book: JsonObject, output: OutputStream, file: (String) -> File?) {
        fun append(value: String) = output.write(value.toByteArray(Charsets.UTF_8))
        // The output shape is {"book":<book>,"files":{"name":"<Base64>",...}}. Sorting the names
        // makes the same inputs give the same bytes.
        append("{\"book\":$book,\"files\":{")
        var first = true
        // This uses the lenient scan, so unsafe names are left out here; stage rejects them
        // earlier through requiredFilenames.
        filenames(book).sorted().forEach { name ->
            val attachment = file(name) ?: throw IOException("Missing studio attachment")
            // NOFOLLOW_LINKS rejects symbolic links. Empty files and files over 40 MiB are
            // rejected too, matching the length cap in decode.
            if (!Files.isRegularFile(attachment.toPath(), LinkOption.NOFOLLOW_LINKS) || attachment.length() !in 1L..41_943_040L) throw IOException("Invalid studio attachment")
            if (!first) append(",")
            // JsonPrimitive renders the name as a quoted, escaped JSON string. Base64 characters
            // need no escaping, so the data sits between plain quotes.
            append("${JsonPrimitive(name)}:\"")
            // Closing the Base64 wrapper must not close the shared output
            val sink = object : OutputStream() {
                override fun write(byte: Int) = output.write(byte)
                override fun write(bytes: ByteArray, offset: Int, length: Int) = output.write(bytes, offset, length)
            }
            // Closing the encoder writes the final partial group and its padding, which must
            // happen before the closing quote.
            attachment.inputStream().use { input ->
                Base64.getEncoder().wrap(sink).use { input.copyTo(it) }
            }
            append("\"")
            first = false
        }
        append("}}")
    }
    /** Writes a backup of the book read for export to [destination], failing if the book changed
     * or [isCurrent] turned false while writing. */
    suspend fun stage(
        store: StudioBookStore,
        destination: File,
        isCurrent: () -> Boolean = { true },
    ) {
        val snapshot = store.readForExport(isCurrent)
        // When the snapshot has no raw JSON, the book is encoded with the snapshot and decoded
        // again to obtain one.
        val immutableBook = snapshot.raw.takeIf { it.isNotEmpty() }
            ?: StudioBookCodec.decode(StudioBookCodec.encode(snapshot.book, snapshot)).raw
        withContext(Dispatchers.IO) {
            // Every name is resolved, after requireStudioScope, and any missing file throws, all
            // before the destination is opened.
            val sources = requiredFilenames(immutableBook).associateWith { name ->
                requireStudioScope(isCurrent)
                store.resolveAttachment(snapshot, name) ?: throw IOException("Missing studio attachment")
            }
            destination.outputStream().use { write(immutableBook, it, sources::get) }
        }
        // A second snapshot that differs from the first shows that the book changed during the
        // write.
        val finalSnapshot = store.readForExport(isCurrent)
        if (snapshot != finalSnapshot || !isCurrent()) throw IOException()
    }
}
