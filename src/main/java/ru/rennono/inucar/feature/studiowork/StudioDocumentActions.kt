/*
 * Decides which studio document kinds and file actions are offered, maps kinds to label strings,
 * and prints a PDF through the Android print framework. In the print adapter, onLayout counts the
 * PDF's pages and stores the count. onWrite uses that count to clip and merge the requested ranges
 * with studioPrintPageRanges. Both callbacks run on one single-thread executor, so they run in
 * submission order and share pageCount without overlapping.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.Executors
import kotlin.ranges.IntRange
import ru.rennono.inucar.R

/**
 * Offers every kind only when documents are enabled and an inspection exists; otherwise naryad is
 * the single choice.
 */
internal fun studioExportKinds(
    documentsEnabled: Boolean,
    inspectionExists: Boolean,
): List<StudioDocumentKind> =
    if (documentsEnabled && inspectionExists) StudioDocumentKind.entries
    else listOf(StudioDocumentKind.naryad)

/**
 * naryad always gets every action; any other kind gets them only when an inspection exists, and
 * gets an empty list otherwise.
 */
internal fun studioFileActions(
    kind: StudioDocumentKind,
    inspectionExists: Boolean,
): List<StudioDocumentAction> =
    if (kind == StudioDocumentKind.naryad || inspectionExists) StudioDocumentAction.entries
    else emptyList()

/**
 * Returns the string resource id used as the display label of each kind.
 */
internal fun StudioDocumentKind.label(): Int = when (this) {
    StudioDocumentKind.naryad -> R.string.sw_naryad
    StudioDocumentKind.inspection -> R.string.sw_act_order_title
}

/**
 * Clips each range to 0..pageCount-1, drops ranges left empty, and merges ranges in start order.
 * With pageCount 6 and [5..7, 0..2, 2..4], 0..2 is added and 2..4 grows it to 0..4. Then 5..7 is
 * clipped to 5..5, which touches 4, giving 0..5. With pageCount 0 every range is dropped.
 */
internal fun studioPrintPageRanges(
    requested: List<IntRange>,
    pageCount: Int,
): List<IntRange> {
    val result = mutableListOf<IntRange>()
    for (range in requested.sortedBy { it.first }) {
        val first = range.first.coerceAtLeast(0)
        val last = range.last.coerceAtMost(pageCount - 1)
        if (first > last) continue
        val previous = result.lastOrNull()
        // A range starting right after previous.last counts as overlapping, so touching ranges
        // merge into one.
        if (previous != null && first <= previous.last + 1) {
            result[result.lastIndex] = previous.first..maxOf(previous.last, last)
        } else {
            result += first..last
        }
    }
    return result
}

/** Hands the PDF to the system print dialog, which takes care of paper size, margins and pagination. */
internal fun Context.printStudioPdf(file: File) {
    val printManager = checkNotNull(getSystemService(PrintManager::class.java))
    // Resolved once here, so both callbacks report the same message from the worker thread.
    val failure = getString(R.string.sw_document_print_error)
    printManager.print(
        file.nameWithoutExtension,
        object : PrintDocumentAdapter() {
            private var pageCount = 0
            // One thread keeps layout and write jobs in order; onFinish shuts it down.
            private val worker = Executors.newSingleThreadExecutor()

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                worker.execute {
                    try {
                        if (cancellationSignal.isCanceled) {
                            callback.onLayoutCancelled()
                            return@execute
                        }
                        val count = withStudioPdf(file) { it.pageCount }
                        // An empty PDF throws here, and the catch below reports it through
                        // onLayoutFailed.
                        check(count > 0)
                        if (cancellationSignal.isCanceled) {
                            callback.onLayoutCancelled()
                            return@execute
                        }
                        val info = PrintDocumentInfo.Builder(file.name)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(count)
                            .build()
                        // Tells the framework whether the layout differs from the previous one in
                        // page count or attributes.
                        val changed = pageCount != count || oldAttributes != newAttributes
                        pageCount = count
                        callback.onLayoutFinished(info, changed)
                    } catch (_: Exception) {
                        if (cancellationSignal.isCanceled) callback.onLayoutCancelled()
                        else callback.onLayoutFailed(failure)
                    }
                }
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback,
            ) {
                worker.execute {
                    try {
                        val requested = pages.map { it.start..it.end }
                        val effective = studioPrintPageRanges(requested, pageCount)
                        // True only when merging left one range spanning every page. Then the file
                        // is sent unchanged and reported as ALL_PAGES.
                        val wholeDocument = effective.singleOrNull() == 0..<pageCount
                        ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                            cancellationSignal.throwIfCanceled()
                            // Throws when pageCount is still 0 or no requested page falls in
                            // range, so the write fails.
                            check(effective.isNotEmpty())
                            val stream = if (wholeDocument) {
                                file.inputStream()
                            } else {
                                // Only the requested pages are copied into a new in-memory PDF.
                                val source = file.readBytes()
                                ByteArrayInputStream(
                                    selectStudioPdfPages(
                                        original = source,
                                        pageCount = pageCount,
                                        ranges = effective,
                                        checkActive = cancellationSignal::throwIfCanceled,
                                    ),
                                )
                            }
                            stream.use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    // Checked on every buffer so that a cancel stops a long copy;
                                    // the catch below maps it to onWriteCancelled.
                                    cancellationSignal.throwIfCanceled()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        if (cancellationSignal.isCanceled) {
                            callback.onWriteCancelled()
                        } else {
                            callback.onWriteFinished(
                                if (wholeDocument) {
                                    arrayOf(PageRange.ALL_PAGES)
                                } else {
                                    // Reports the merged ranges actually written; PageRange bounds
                                    // are inclusive, like IntRange.
                                    effective.map { PageRange(it.first, it.last) }.toTypedArray()
                                },
                            )
                        }
                    } catch (_: Exception) {
                        // Any exception becomes a cancellation if the signal is set, and a failure
                        // otherwise.
                        if (cancellationSignal.isCanceled) callback.onWriteCancelled()
                        else callback.onWriteFailed(failure)
                    }
                }
            }

            override fun onFinish() {
                // Stops the worker from accepting new jobs once printing is over.
                worker.shutdown()
            }
        },
        PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .build(),
    )
}
