/*
 * Produces a signed copy of a work-order PDF. It draws the client's ink bitmap and a caption onto
 * a single 595 by 842 overlay page, then hands the overlay, the original bytes and the page count
 * to appendStudioPdfOverlay. renderSignedNaryad owns the cache directory and the bitmap, while
 * writeSignedNaryadPdf measures the source pages, writes the result and rereads it to confirm the
 * page sizes match. The shared helpers open renderers on a read-only descriptor, rasterize a page
 * at a chosen long edge, and choose a text-extraction API from the SDK level and extension
 * version.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.PdfRendererPreV
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.ext.SdkExtensions
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.papers.documents.readDocumentBytes

/**
 * The parts are the trimmed name, the time formatted in the Europe/Moscow zone followed by
 * zoneLabel, and the place, joined with " · ". Empty parts are dropped, so a blank name makes the
 * caption start with the time. The time part is never dropped, because it always contains the
 * formatted digits.
 */
internal fun studioClientSignatureCaption(
    name: String,
    signedAt: Instant,
    zoneLabel: String,
    place: String,
): String = listOf(
    name.trim(),
    "${
        DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm", Locale.ROOT)
            .withZone(ZoneId.of("Europe/Moscow"))
            .format(signedAt)
    } $zoneLabel",
    place,
).filter(String::isNotEmpty).joinToString(" · ")

internal fun Context.studioPdfClientCaption(name: String, signedAt: Instant): String =
    studioClientSignatureCaption(
        name = name,
        signedAt = signedAt,
        zoneLabel = getString(R.string.volna3_studio_pdf_moscow_label),
        place = getString(R.string.volna3_studio_pdf_in_client_app),
    )

/**
 * The ink is decoded before anything is created on disk, so an undecodable ink file throws
 * StudioWriteException with nothing left to clean up.
 */
internal suspend fun renderSignedNaryad(
    context: Context,
    order: StudioOrder,
    signed: StudioSignature,
    source: File,
    ink: File,
): File = withContext(Dispatchers.IO) {
    val localized = context.studioPdfRussian()
    val bitmap = decodeStudioPdfImage(ink) ?: throw StudioWriteException()
    val directory = File(context.cacheDir, "studio-pdf/${studioID()}")
    val output = File(directory, "${localized.studioPdfOrderNumber(order)}.pdf")
    try {
        // mkdirs returns false when the directory already exists, so a repeated path fails here
        // instead of overwriting an earlier file.
        if (!directory.mkdirs()) throw StudioWriteException()
        writeSignedNaryadPdf(
            source,
            bitmap,
            localized.studioPdfClientCaption(signed.signerName, signed.signedAt),
            output,
        )
    } catch (error: Exception) {
        // The directory delete succeeds only when the directory is empty, which it is once the
        // output has been removed.
        output.delete()
        directory.delete()
        throw error
    } finally {
        // The bitmap is recycled on success and on failure, so callers receive only the file.
        bitmap.recycle()
    }
    output
}

internal suspend fun writeSignedNaryadPdf(
    source: File,
    bitmap: Bitmap,
    caption: String,
    output: File,
) {
    // If output were the source, the failure path below would delete the original document.
    require(source.canonicalFile != output.canonicalFile)
    val context = coroutineContext
    val original = source.inputStream().use(InputStream::readDocumentBytes)
    // The list of page sizes serves two purposes: its size gives the page count for the overlay,
    // and the whole list is compared against the output afterwards.
    val sizes = pdfPageSizes(source, context::ensureActive)
    context.ensureActive()
    val overlay = renderSignatureOverlay(bitmap, caption)
    val signed = appendStudioPdfOverlay(
        original,
        overlay,
        sizes.size,
        context::ensureActive,
    )
    // The limit is 40 × 1024 × 1024 bytes and is checked before anything is written.
    if (signed.size > 41_943_040) {
        throw IOException("Signed document exceeds length limit")
    }
    context.ensureActive()
    try {
        output.writeBytes(signed)
        // List equality also requires the same number of pages, so any added or dropped page fails
        // the check.
        if (pdfPageSizes(output, context::ensureActive) != sizes) {
            throw IOException("Signed document page sizes changed")
        }
        context.ensureActive()
    } catch (error: Exception) {
        output.delete()
        throw error
    }
}

/**
 * checkActive runs before each page is opened, so cancellation is noticed between pages. A file
 * with no pages, or a page with zero width or height, fails require with IllegalArgumentException.
 */
private fun pdfPageSizes(
    file: File,
    checkActive: () -> Unit,
): List<Pair<Int, Int>> = withStudioPdf(file) { renderer ->
    require(renderer.pageCount > 0)
    List(renderer.pageCount) { index ->
        checkActive()
        renderer.openPage(index).use { page ->
            require(page.width > 0 && page.height > 0)
            page.width to page.height
        }
    }
}

/**
 * finishPage sits in a finally block so the page is closed even if drawing throws, and the
 * document is closed after its bytes are copied out.
 */
private fun renderSignatureOverlay(signature: Bitmap, caption: String): ByteArray {
    val document = PdfDocument()
    try {
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        try {
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
            page.canvas.drawClientSignature(signature, caption, paint)
        } finally {
            document.finishPage(page)
        }
        return ByteArrayOutputStream().also(document::writeTo).toByteArray()
    } finally {
        document.close()
    }
}

/**
 * The scale maps the longer side to longEdge and is capped at maxScale. For example, a 595×842
 * page with longEdge 1684 gives scale 2 and a 1190×1684 bitmap. With maxScale 1.5 the same page
 * gives 893×1263. Each side is clamped to at least 1 pixel, and the bitmap is filled with white
 * first so the rendered page sits on a white background rather than transparency.
 */
internal fun renderStudioPdfPage(
    page: PdfRenderer.Page,
    mode: Int,
    longEdge: Int,
    maxScale: Float = Float.POSITIVE_INFINITY,
): Bitmap {
    require(page.width > 0 && page.height > 0)
    val scale = (longEdge.toFloat() / maxOf(page.width, page.height)).coerceAtMost(maxScale)
    val bitmap = Bitmap.createBitmap(
        (page.width * scale).roundToInt().coerceAtLeast(1),
        (page.height * scale).roundToInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
    )
    bitmap.eraseColor(Color.WHITE)
    try {
        page.render(bitmap, null, Matrix().apply { setScale(scale, scale) }, mode)
    } catch (error: Exception) {
        bitmap.recycle()
        throw error
    }
    return bitmap
}

internal fun <T> withStudioPdf(file: File, read: (PdfRenderer) -> T): T =
    withPdfDescriptor(file, ::PdfRenderer, read)

// The opened renderer is closed once read returns or throws.
private fun <T : AutoCloseable, R> withPdfDescriptor(
    file: File,
    open: (ParcelFileDescriptor) -> T,
    read: (T) -> R,
): R = openPdfDescriptor(file, open).use(read)

/**
 * The descriptor is closed here only when open throws; on success the returned renderer holds it.
 */
private fun <T : AutoCloseable> openPdfDescriptor(
    file: File,
    open: (ParcelFileDescriptor) -> T,
): T {
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    return try {
        open(descriptor)
    } catch (error: Exception) {
        descriptor.close()
        throw error
    }
}

/**
 * For example, SDK 35 or higher gives Android15, SDK 33 with extension 13 gives Extension, and SDK
 * 33 with extension 12 gives Unavailable.
 */
internal fun studioPdfTextApi(sdk: Int, sExtension: Int): StudioPdfTextApi = when {
    sdk >= 35 -> StudioPdfTextApi.Android15
    sdk >= 31 && sExtension >= 13 -> StudioPdfTextApi.Extension
    else -> StudioPdfTextApi.Unavailable
}

internal fun currentStudioPdfTextApi(): StudioPdfTextApi {
    val sdk = Build.VERSION.SDK_INT
    // The extension version is only queried for SDK 31 to 34. Any other level passes 0, which can
    // never select Extension.
    val sdk31Extension = if (sdk in 31..34) SdkExtensions.getExtensionVersion(31) else 0
    return studioPdfTextApi(sdk = sdk, sExtension = sdk31Extension)
}

internal fun openStudioPdfTextReader(file: File): StudioPdfTextReader? =
    when (currentStudioPdfTextApi()) {
        StudioPdfTextApi.Android15 -> openAndroid15PdfText(file)
        StudioPdfTextApi.Extension -> openExtensionPdfText(file)
        StudioPdfTextApi.Unavailable -> null
    }

/**
 * With no text API available, parse receives an empty iterable. Otherwise pages are opened lazily
 * as parse iterates, so parse must finish iterating before it returns, while the reader is still
 * open.
 */
internal fun <T> readStudioPdfText(file: File, parse: (Iterable<String>) -> T): T {
    val reader = openStudioPdfTextReader(file) ?: return parse(emptyList())
    return reader.use { value ->
        parse((0 until value.pageCount).asSequence().map(value::pageText).asIterable())
    }
}

/**
 * Each pageText call opens and closes its own page and joins that page's text pieces with
 * newlines. The reader closes the renderer, which in turn holds the descriptor.
 */
private fun openAndroid15PdfText(file: File): StudioPdfTextReader {
    val renderer = openPdfDescriptor(file, ::PdfRenderer)
    return object : StudioPdfTextReader {
        override val pageCount: Int
            get() = renderer.pageCount

        override fun pageText(index: Int): String = renderer.openPage(index).use { page ->
            page.textContents.joinToString("\n") { content -> content.text }
        }

        override fun close() {
            renderer.close()
        }
    }
}

/**
 * This works the same as the Android 15 reader but is built on PdfRendererPreV.
 */
private fun openExtensionPdfText(file: File): StudioPdfTextReader {
    val renderer = openPdfDescriptor(file, ::PdfRendererPreV)
    return object : StudioPdfTextReader {
        override val pageCount: Int
            get() = renderer.pageCount

        override fun pageText(index: Int): String = renderer.openPage(index).use { page ->
            page.textContents.joinToString("\n") { content -> content.text }
        }

        override fun close() {
            renderer.close()
        }
    }
}

// Fits the signature into the client field, bottom-aligned at its baseline.
internal fun Canvas.drawNaryadSignatureImage(signature: Bitmap, left: Float, paint: Paint) {
    // The smaller ratio keeps the aspect ratio within a 241.5 by 44 box and may also enlarge small
    // bitmaps. For example, a 483×44 bitmap gets scale 0.5 and is drawn 241.5 wide, from y 744 to
    // 766.
    val scale = min(
        241.5f / signature.width,
        44f / signature.height,
    )
    drawBitmap(
        signature,
        null,
        RectF(
            left,
            766f - signature.height * scale,
            left + signature.width * scale,
            766f,
        ),
        paint,
    )
}

/**
 * The caption wraps at 241 units in 8-point dark grey text, starting at (40, 785) just below the
 * signature baseline. The translate call is never undone, so anything drawn later on this canvas
 * is shifted by the same offset.
 */
private fun Canvas.drawClientSignature(signature: Bitmap, caption: String, paint: Paint) {
    drawNaryadSignatureImage(signature, 40f, paint)
    val captionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 8f
        color = Color.DKGRAY
    }
    val layout = StaticLayout.Builder.obtain(
        caption,
        0,
        caption.length,
        captionPaint,
        241,
    ).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
    translate(40f, 785f)
    layout.draw(this)
}
