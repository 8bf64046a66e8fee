/*
 * Opens a text reader for PDF bytes and stores it in the caller's ref. When the newer text API is
 * unavailable, a classic reader reads the bytes directly and checks the work context for
 * cancellation. Otherwise the bytes go through a temporary cache file, which is deleted in
 * finally.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import ru.rennono.inucar.feature.studiowork.StudioPdfTextApi
import ru.rennono.inucar.feature.studiowork.StudioPdfTextReader
import ru.rennono.inucar.feature.studiowork.currentStudioPdfTextApi
import ru.rennono.inucar.feature.studiowork.openClassicPdfTextReader
import ru.rennono.inucar.feature.studiowork.openStudioPdfTextReader

internal fun loadPdfTextDocument(
    opened: Ref.ObjectRef<StudioPdfTextReader?>,
    bytes: ByteArray,
    pageCount: Int,
    work: CoroutineContext,
    context: Context,
) {
    if (currentStudioPdfTextApi() == StudioPdfTextApi.Unavailable) {
        opened.element =
            openClassicPdfTextReader(
                bytes = bytes,
                pageCount = pageCount,
                checkActive = { work.ensureActive() },
            )
        return
    }
    val source = File.createTempFile("paper-text-", ".pdf", context.cacheDir)
    try {
        source.writeBytes(bytes)
        val reader = checkNotNull(openStudioPdfTextReader(source))
        // The reader is stored before the page count check, so if the counts differ the check
        // throws while the ref already holds the open reader.
        opened.element = reader
        check(reader.pageCount == pageCount)
    } finally {
        source.delete()
    }
}
