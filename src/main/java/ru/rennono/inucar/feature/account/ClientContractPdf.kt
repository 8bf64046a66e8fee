/*
 * Lets the studio PDF helpers, which work on files, handle client contract PDFs held as byte
 * arrays: counting pages, reading contract facts and stamping a client signature. Each public
 * method runs on Dispatchers.IO and goes through withTemporaryPdf. That helper creates a temporary
 * file in the cache directory, writes the bytes into it, runs the block and deletes the file even
 * if the block throws. Signing nests two such files: the frozen source and an empty output, whose
 * bytes are returned.
 */
package ru.rennono.inucar.feature.account

import android.graphics.BitmapFactory

import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.feature.studiowork.StudioPdfFileProvider
import ru.rennono.inucar.feature.studiowork.readStudioPdfText
import ru.rennono.inucar.feature.studiowork.withStudioPdf
import ru.rennono.inucar.feature.studiowork.writeSignedNaryadPdf

class ClientContractPdf(private val cache: File) {

    suspend fun pageCount(pdf: ByteArray?) = withContext(Dispatchers.IO) {
        withTemporaryPdf(pdf) { file ->
            withStudioPdf(file) { document ->
                val pages = document.pageCount
                // A PDF with zero pages throws IllegalArgumentException instead of returning 0.
                require(pages > 0)
                pages
            }
        }
    }

    internal suspend fun facts(pdf: ByteArray?) = withContext(Dispatchers.IO) {
        try {
            withTemporaryPdf(pdf) { file -> readStudioPdfText(file, ::clientContractPdfFacts) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Текст не прочитан — возвращаются пустые сведения.
            ClientContractFacts()
        }
    }

    suspend fun signedPdf(
        frozen: ByteArray?,
        png: ByteArray,
        receipt: ClientSignatureReceipt,
    ) = withContext(Dispatchers.IO) {
        // This first decode reads only the image size, so an oversized PNG is rejected before any
        // pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, bounds)
        // Each side must be 1 to 1600 pixels, and a decode that fails leaves the size outside this
        // range.
        require(bounds.outWidth in 1..1_600)
        require(bounds.outHeight in 1..1_600)
        val bitmap = requireNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
        try {
            // signedAt must be an ISO-8601 instant, or the parse throws before any temporary file
            // is created.
            val caption = StudioPdfFileProvider.clientCaption(receipt.signerName, Instant.parse(receipt.signedAt))
            // Исходный документ и результат живут во временных файлах кэша.
            withTemporaryPdf(frozen) { source ->
                withTemporaryPdf { output ->
                    writeSignedNaryadPdf(source, bitmap, caption, output)
                    output.readBytes()
                }
            }
        } finally {
            // The bitmap is freed whether the write succeeds or fails.
            bitmap.recycle()
        }
    }

    /**
     * With no bytes the file stays empty, which is how the output file for signing is created.
     */
    private inline fun <T> withTemporaryPdf(pdf: ByteArray? = null, read: (File) -> T): T {
        val file = File.createTempFile("inucar-contract-", ".pdf", cache)
        return try {
            pdf?.let(file::writeBytes)
            read(file)
        } finally {
            file.delete()
        }
    }
}
