/*
 * Shares paper files from the app cache through this app's FileProvider, and builds one PDF out of
 * a mix of images and PDF documents. sharePapers checks the provider setup, clears old shared
 * files, has each writer fill a fresh temp file on the IO dispatcher, and then opens a send
 * chooser with read grants for every URI. writeCombinedPaperPdf feeds each image or rendered PDF
 * page to appendPage, which adds one white-backed page per bitmap, and then writes the document to
 * the output file.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.blobs.blobMime

/**
 * True only when the authority "<package>.papers.files" resolves to a PapersFileProvider in this
 * package that grants URI permissions and is not exported; sharePapers refuses to run otherwise.
 */
internal fun Context.hasPapersSharing(): Boolean {
    val provider = packageManager.resolveContentProvider("$packageName.papers.files", 0)
    return provider != null &&
        provider.packageName == packageName &&
        provider.name == PapersFileProvider::class.java.name &&
        provider.grantUriPermissions &&
        !provider.exported
}

/** Writes one file into the cache directory's papers-share folder and shares it. */
suspend fun sharePaper(context: Context, mime: String, extension: String, write: suspend (File) -> Unit) =
    sharePapers(context, mime, extension, listOf(write))

/** Shares one paper under an explicit display name, so external apps see a
 * readable label instead of a cache path. */
suspend fun sharePaper(
    context: Context, mime: String, extension: String, displayName: String?,
    write: suspend (File) -> Unit,
) = sharePapers(context, mime, extension, listOf(write), displayName)

/** Shares every requested file or none: if writing or sharing fails, all files
 * written so far are deleted. Shared files older than a day are dropped first. */
suspend fun sharePapers(
    context: Context,
    mime: String,
    extension: String,
    writers: List<suspend (File) -> Unit>,
    displayName: String? = null,
) {
    // Throws IllegalArgumentException before any file is touched if the provider check fails, the
    // extension is not one of the three allowed, or there are no writers.
    require(
        context.hasPapersSharing() &&
            extension in setOf("pdf", "json", "png") && writers.isNotEmpty(),
    )
    val directory = File(context.cacheDir, "papers-share")
    val files = mutableListOf<File>()
    try {
        withContext(Dispatchers.IO) {
            check(directory.isDirectory || directory.mkdirs())
            // 86,400,000 ms is 24 hours, so any file last modified more than a day ago is deleted
            // before new files are created; failed deletes are ignored.
            val cutoff = System.currentTimeMillis() - 86_400_000
            directory.listFiles().orEmpty().filter { it.lastModified() < cutoff }
                .forEach(File::delete)
            writers.forEach { writer ->
                val file = File.createTempFile("inucar-", ".$extension", directory)
                // The file is recorded before the writer runs, so a writer that throws still has
                // its partial file deleted in the catch block.
                files += file
                writer(file)
            }
        }
        // Throws CancellationException if the caller was cancelled during the IO work, so no
        // chooser opens and the catch removes the files.
        currentCoroutineContext().ensureActive()
        val authority = "${context.packageName}.papers.files"
        val uris = ArrayList<Uri>(files.map { path ->
            if (displayName == null) FileProvider.getUriForFile(context, authority, path)
            else FileProvider.getUriForFile(context, authority, path, displayName)
        })
        val action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
        val intent = Intent(action).setType(mime).apply {
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            // Every URI goes into ClipData so that the read grant below reaches all items through
            // the chooser, not just the first.
            clipData = ClipData.newRawUri("InUCar", uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // On success the files stay in the cache, and a later call removes them once they are a
        // day old.
        context.startActivity(Intent.createChooser(intent, null))
    } catch (error: Throwable) {
        // This also catches cancellation; the files are cleaned up and the same error is rethrown.
        files.forEach(File::delete)
        throw error
    }
}

/** Combines images and PDF pages, in the given order, into one PDF. PDF pages
 * are rasterized on a white background, scaled to 2000 px on the long edge. */
internal suspend fun writeCombinedPaperPdf(context: Context, parts: List<ByteArray>, output: File) {
    require(parts.isNotEmpty())
    val document = PdfDocument()
    try {
        // Incremented before each use, so page numbers run 1, 2, 3… across all parts in order.
        var number = 0
        currentCoroutineContext().let { coroutine ->
            parts.forEach { bytes ->
                coroutine.ensureActive()
                if (blobMime(bytes) == "application/pdf") {
                    withPaperPdf(context, bytes) { pdf ->
                        require(pdf.pageCount > 0)
                        repeat(pdf.pageCount) { index ->
                            coroutine.ensureActive()
                            pdf.openPage(index).use { page ->
                                val scale = 2000f / max(page.width, page.height)
                                val raster = Bitmap.createBitmap(
                                    (page.width * scale).toInt().coerceAtLeast(1),
                                    (page.height * scale).toInt().coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888,
                                )
                                try {
                                    raster.eraseColor(Color.WHITE)
                                    val matrix = Matrix().apply { setScale(scale, scale) }
                                    page.render(
                                        raster,
                                        null,
                                        matrix,
                                        PdfRenderer.Page.RENDER_MODE_FOR_PRINT,
                                    )
                                    // The PDF page keeps the source page size (595×842 in the
                                    // example), so the larger raster is scaled down into it and
                                    // gains resolution.
                                    appendPage(document, ++number, raster, page.width, page.height)
                                } finally {
                                    raster.recycle()
                                }
                            }
                        }
                    }
                } else {
                    // Throws IllegalArgumentException when the bytes can't be decoded; the finally
                    // below still closes the document.
                    val image = requireNotNull(decodePaperImage(bytes))
                    try {
                        appendPage(document, ++number, image, image.width, image.height)
                    } finally {
                        image.recycle()
                    }
                }
            }
        }
        output.outputStream().use(document::writeTo)
    } finally {
        document.close()
    }
}

private fun appendPage(document: PdfDocument, number: Int, image: Bitmap, width: Int, height: Int) {
    val page = document.startPage(
        PdfDocument.PageInfo.Builder(width, height, number).create(),
    )
    page.canvas.drawColor(Color.WHITE)
    // Stretches the bitmap to fill the whole page; for images the page size equals the bitmap
    // size, so it is drawn 1:1.
    page.canvas.drawBitmap(image, null, Rect(0, 0, width, height), null)
    document.finishPage(page)
}
