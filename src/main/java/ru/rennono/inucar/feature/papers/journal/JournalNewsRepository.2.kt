/*
 * Helpers for the journal feature. Cache reads turn I/O, security, argument and state failures
 * into null, and cache writes ignore I/O failures. The file also checks ETags, media URLs and JPEG
 * bytes, and writes files atomically. appendJournalPage keeps a list of consumed cursors, so a
 * repeated cursor ends paging.
 */
package ru.rennono.inucar.feature.papers.journal

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import ru.rennono.inucar.data.blobs.sha256

/**
 * These three values equal 2 MiB, 8 MiB and 600,000 ms.
 */
private const val maxFeedBytes = 2 * 1024 * 1024L
private const val maxCoverBytes = 8 * 1024 * 1024L
private const val feedFreshMillis = 10 * 60 * 1_000L
internal val newsEndpoint = "https://journal.example/api/ios/v1/news".toHttpUrl()
private val mediaName = Regex("""[0-9a-f]{16,64}\.jpg""")
internal val pollVoteLock = Any()

/**
 * Only the four listed exception types become null; any other throwable still reaches the caller.
 */
internal inline fun <T> readJournalCache(read: () -> T?): T? = try {
    read()
} catch (_: IOException) {
    null
} catch (_: SecurityException) {
    null
} catch (_: IllegalArgumentException) {
    null
} catch (_: IllegalStateException) {
    null
}

internal inline fun saveJournalCache(write: () -> Unit) {
    try {
        write()
    } catch (_: IOException) {
    } catch (_: SecurityException) {
    }
}

/**
 * Returns null when blank, longer than 1024 chars, or holding any char outside printable ASCII
 * 0x20..0x7e.
 */
internal fun String?.journalEtag() = this?.takeIf {
    it.isNotBlank() && it.length <= 1024 && it.all { char -> char.code in 0x20..0x7e }
}

internal fun journalMediaName(url: HttpUrl): String? {
    if (url.scheme != newsEndpoint.scheme || url.host != newsEndpoint.host || url.port != newsEndpoint.port ||
        url.username.isNotEmpty() || url.password.isNotEmpty() ||
        url.query != null || url.fragment != null
    ) return null
    // Without that prefix the whole path stays, and its slashes make the regex fail, so only a
    // bare hex .jpg name under news/media/ passes.
    val name = url.encodedPath.removePrefix(newsEndpoint.encodedPath + "/media/")
    return name.takeIf(mediaName::matches)
}

// JPEG start and end markers, and a file name that prefixes the content hash.
internal fun ByteArray.isJournalJpeg(filename: String) =
    size >= 4 && this[0] == 0xff.toByte() && this[1] == 0xd8.toByte() &&
        this[lastIndex - 1] == 0xff.toByte() && this[lastIndex] == 0xd9.toByte() &&
        sha256(this).startsWith(filename.removeSuffix(".jpg"))

// Writes into a synced temporary file next to the target, then moves it into place atomically.
internal fun writeJournalFile(file: File, write: (OutputStream) -> Unit) {
    val directory = checkNotNull(file.parentFile)
    Files.createDirectories(directory.toPath())
    val temporary = Files.createTempFile(directory.toPath(), "journal-", ".tmp")
    try {
        FileOutputStream(temporary.toFile()).use {
            write(it)
            it.fd.sync()
        }
        Files.move(
            temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } finally {
        // After a successful move the temporary path is gone and this does nothing; on failure it
        // removes the partial file.
        Files.deleteIfExists(temporary)
    }
}

fun writeJournalFile(file: File, text: String) = writeJournalFile(file) {
    it.write(text.encodeToByteArray())
}

/**
 * Throws IllegalArgumentException if the page is empty, carries a cursor, or has a poll whose
 * verification is not confirmed.
 */
fun readEditorialJournalNews(body: String) = readJournalNews(body).also { page ->
    require(page.items.isNotEmpty() && page.cursor == null)
    require(page.items.all { it.poll == null || it.verification == "confirmed" })
}

fun appendJournalPage(current: JournalNews, page: JournalPage): JournalNews {
    // With consumed [a], cursor b and next page cursor a, the result has consumed [a, b] and
    // cursor null, which stops paging instead of looping.
    val consumed = current.consumed + listOfNotNull(current.cursor)
    // The fourth field is cleared and the trailing flag reset; the others are kept.
    return current.copy(
        journalNews(current.items, page.items),
        page.cursor.takeIf { it !in consumed },
        consumed,
        null,
        current.component5(),
        current.component6(),
        current.component7(),
        current.component8(),
        current.component9(),
        false,
    )
}
