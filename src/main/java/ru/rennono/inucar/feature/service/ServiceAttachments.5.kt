/*
 * Helpers for the service attachment shelf. They add an accessibility remove action, show a
 * preview or a fallback icon, and add a remove menu item. They also load thumbnails in the
 * background and sort attachments into preview formats. rememberThumbnail produces the state that
 * attachmentPreview reads. Uploaded text is decoded into bounded display lines, or rejected as
 * null when it cannot be shown as text.
 */
package ru.rennono.inucar.feature.service

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import ru.rennono.inucar.ui.design.InUCarPalette

// Limits how many thumbnails are read at the same time.
private val thumbnailReads = Semaphore(2)

// Exposes the attachment action to accessibility services unless the shelf is busy.
private fun SemanticsPropertyReceiver.attachmentActions(
    busy: Boolean,
    label: String,
    onRemove: (ServiceAttachment) -> Unit,
    attachment: ServiceAttachment,
) {
    // While busy, customActions is never assigned, so accessibility services see no remove action
    // instead of one that is disabled.
    if (!busy) {
        customActions = listOf(
            CustomAccessibilityAction(label) {
                onRemove(attachment)
                // Returning true reports to the accessibility framework that the action was
                // handled.
                true
            },
        )
    }
}

/**
 * Shows the loaded bitmap cropped to fill the slot. While the state is null, it shows a gallery
 * icon for images and an agenda icon for every other kind.
 */
@Composable
private fun attachmentPreview(attachment: ServiceAttachment, state: State<Bitmap?>) {
    val bitmap = state.value
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Icon(
            painter = painterResource(
                if (attachment.kind == "image") android.R.drawable.ic_menu_gallery else android.R.drawable.ic_menu_agenda,
            ),
            contentDescription = null,
            tint = InUCarPalette.gold,
        )
    }
}

/**
 * Closes the menu before calling onRemove, and is disabled while busy so a remove cannot start
 * during other work.
 */
@Composable
private fun ColumnScope.attachmentMenu(
    busy: Boolean,
    onRemove: (ServiceAttachment) -> Unit,
    attachment: ServiceAttachment,
    label: String,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(label, color = InUCarPalette.danger) },
        onClick = {
            menuOpen.value = false
            onRemove(attachment)
        },
        enabled = !busy,
    )
}

// Loads a thumbnail for small image attachments off the main thread; stays null otherwise.
@Composable
private fun rememberThumbnail(books: ServiceBooks, sha: String?, attachment: ServiceAttachment): State<Bitmap?> =
    key(books, sha, attachment.id) {
        // The key makes a new producer, starting again from null, whenever books, sha or the
        // attachment id change.
        produceState<Bitmap?>(null) {
            val id = sha
            // A 3 MB image is 3,145,728 bytes, which is above 2,097,152, so it gets no thumbnail.
            // A null sha also returns early and leaves the value null.
            if (id == null || attachment.kind != "image" || attachment.size > 2 * 1024 * 1024) {
                return@produceState
            }
            // The acquire sits outside try, so if it is cancelled the finally block never releases
            // a permit it did not take.
            thumbnailReads.acquire()
            try {
                value = withContext(Dispatchers.IO) { loadThumbnail(books, id) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                value = null
            } finally {
                thumbnailReads.release()
            }
        }
    }

/**
 * Matching is case-sensitive. For example, kind "other" with "csv" gives Text, while "CSV" or a
 * null extension gives Unsupported.
 */
fun servicePreviewFormat(kind: String, extension: String?): ServicePreviewFormat {
    return when {
        kind == "image" -> ServicePreviewFormat.Image
        kind == "pdf" -> ServicePreviewFormat.Pdf
        kind == "other" && extension in setOf("txt", "csv", "tsv", "json", "xml", "log", "md") -> ServicePreviewFormat.Text
        kind == "other" && extension in setOf("docx", "odt", "xlsx") -> ServicePreviewFormat.Office
        else -> ServicePreviewFormat.Unsupported
    }
}

fun serviceShowsOriginalFirst(format: ServicePreviewFormat): Boolean =
    format == ServicePreviewFormat.Office

fun decodeServicePreviewText(bytes: ByteArray): List<String>? {
    // Empty input and input over 262,144 bytes are both rejected before any decoding.
    if (bytes.isEmpty() || bytes.size > 256 * 1024) return null
    val charset = when {
        // A byte-order mark picks UTF_16, which reads that mark to choose the byte order. Anything
        // else is read as UTF-8.
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16
        else -> Charsets.UTF_8
    }
    // A fresh decoder reports malformed input as CharacterCodingException instead of replacing it,
    // so invalid bytes give null.
    val decoder = charset.newDecoder()
    val text = try {
        // This strips a leading UTF-8 byte-order mark, which is decoded as U+FEFF.
        decoder.decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
    } catch (_: CharacterCodingException) {
        return null
    }
    if (text.isEmpty()) return null
    // Binary-looking text, such as text containing NUL, is rejected. Only tab, CR and LF are
    // allowed as control characters.
    if (text.any { it.isISOControl() && it !in "\t\r\n" }) return null
    // Empty lines are kept as "". A 5000-char line becomes pieces of 2048, 2048 and 904.
    return text.lineSequence()
        .flatMap { line -> if (line.isEmpty()) sequenceOf("") else line.chunkedSequence(2048) }
        .toList()
}
