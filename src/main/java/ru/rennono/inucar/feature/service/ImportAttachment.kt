/*
 * Reads one picked attachment and saves it onto a row, returning null on success or an
 * AttachmentImportFailure for a read error; if the host is no longer current, it throws rather
 * than writing.
 */
package ru.rennono.inucar.feature.service

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlin.jvm.internal.Ref

// beforeFirstImport runs only once per selection (guarded by `first`), after the
// first attachment has been read successfully.
internal suspend fun importAttachment(
    uri: Uri,
    context: Context,
    books: ServiceBooks,
    photo: Boolean,
    host: ServiceHost,
    first: Ref.BooleanRef,
    beforeFirstImport: suspend () -> Unit,
    list: BookList,
    rowId: String,
): AttachmentImportFailure? {
    val result = try {
        readAttachment(context, books, uri, photo)
    } catch (e: AttachmentTooLarge) {
        return AttachmentImportFailure.TooLarge
    } catch (e: AttachmentWriteFailure) {
        return AttachmentImportFailure.WriteFailed
    } catch (e: IOException) {
        // IOException and SecurityException both map to Unreadable.
        return AttachmentImportFailure.Unreadable
    } catch (e: SecurityException) {
        return AttachmentImportFailure.Unreadable
    }
    check(host.isCurrent())
    if (first.element) {
        beforeFirstImport()
        first.element = false
    }
    // Checked again because beforeFirstImport suspends, and the host may change in the meantime.
    check(host.isCurrent())
    books.editAttachment(list, rowId, result.first, result.second)
    return null
}
