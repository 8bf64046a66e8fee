/*
 * Renders one order as a PDF naryad in a new folder under the app cache and returns the file.
 * Signature bitmaps are gathered first into a map keyed by signer role. A NaryadLayout then draws
 * the sections top to bottom on a PdfDocument, and layout.finish runs before the document is
 * written to the file. On any failure the partly written file and its folder are deleted and the
 * error is rethrown. The document is closed and the signature bitmaps are recycled on success and
 * on failure; the logo is recycled as soon as the header is drawn.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import java.io.File
import ru.rennono.inucar.R

/**
 * Writes the work order (naryad) as an A4 PDF in a fresh cache folder: company header, order
 * facts, the works table, totals with the amount in words, the company terms and the signature
 * block. Signatures are drawn only while the book says the naryad is signed; [studioProof] and
 * [remotePreview] stand in for the studio and client signature of a document being prepared.
 */
internal suspend fun writeNaryadPdf(
    context: Context,
    store: StudioBookStore,
    order: StudioOrder,
    version: StudioBookFile,
    studioProof: StudioSignature? = null,
    remotePreview: StudioNaryadDraftProof? = null,
): File {
    // Every label and formatted value below is taken from pdfContext, never from the caller's
    // context.
    val pdfContext = context.studioPdfRussian()
    val book = version.book
    // A blank company name aborts the render before any file is created.
    if (book.company.name.isBlank()) throw StudioWriteException()
    // Each render gets its own folder named by studioID(), so a second render never overwrites a
    // first; mkdirs returning false, which also happens when the folder already exists, aborts
    // with StudioWriteException.
    val root = File(context.cacheDir, "studio-pdf/${studioID()}")
    if (!root.mkdirs()) throw StudioWriteException()
    // The file is named after the order number with spaces turned into underscores, so a number "A
    // 12" becomes "A_12.pdf".
    val output = File(root, "${pdfContext.studioPdfOrderNumber(order)}.pdf".replace(' ', '_'))

    // Once the naryad is signed, the stored signatures are used and studioProof is ignored; before
    // that, studioProof is the only signature, if one is given.
    val signed = book.signatureState(order) == StudioSignatureState.Signed
    val signatures = if (signed) book.naryadSignatures(order) else listOfNotNull(studioProof)
    // Only the first signature of each role is tried, and no other is tried after it. If its
    // attachment does not resolve or decode, that role maps to null. The map is mutable so the
    // preview below can replace the client entry.
    val images = StudioSignerRole.entries.associateWith { role ->
        signatures.firstOrNull { it.role == role }?.let { signature ->
            store.resolveAttachment(version, signature.imageFileName)
                ?.let(::decodeStudioPdfImage)
                ?.let { signature to it }
        }
    }.toMutableMap()
    // A preview PNG that decodes replaces the client entry with a signature built in place,
    // carrying the preview name and the current time. If decodeByteArray returns null, the entry
    // taken from the book stays.
    remotePreview?.png?.let { png -> BitmapFactory.decodeByteArray(png, 0, png.size) }?.let { bitmap ->
        images[StudioSignerRole.client] = StudioSignature(
            id = "preview",
            orderID = order.id,
            role = StudioSignerRole.client,
            signerName = remotePreview.name,
            imageFileName = "",
            signedAt = studioNow(),
            documentFingerprint = "",
        ) to bitmap
    }

    val document = PdfDocument()
    try {
        // The inner try makes sure layout.finish runs even when drawing a section throws.
        val layout = NaryadLayout(document)
        try {
            val company = book.company
            val client = book.client(order.clientID)
            val car = book.car(order.carID)
            // The logo is drawn only when a file name is set and it both resolves and decodes.
            val logo: Bitmap? = company.logoFileName?.let { store.resolveAttachment(version, it) }
                ?.let(::decodeStudioPdfImage)
            try {
                layout.companyHeader(pdfContext, company, logo)
            } finally {
                logo?.recycle()
            }
            // The heading carries the order's creation date, not the acceptance date.
            layout.heading(pdfContext.studioPdfOrderNumber(order), studioDate(order.createdAt))
            // The field pairs are two columns of label and value; a value is null when the client,
            // the car or a date is missing. The car line joins title and year with a comma and
            // drops whichever is null.
            layout.fields(
                listOf(
                    pdfContext.getString(R.string.sw_customer) to pdfContext.studioPdfCustomer(client),
                    pdfContext.getString(R.string.sw_car) to car?.let { listOfNotNull(it.title, it.year).joinToString(", ") },
                    pdfContext.getString(R.string.sw_vin) to car?.vin,
                ),
                listOf(
                    pdfContext.getString(R.string.sw_phone) to client?.phone,
                    pdfContext.getString(R.string.sw_plate) to car?.plate,
                    pdfContext.getString(R.string.sw_accepted) to order.acceptedOn?.let(::studioDate),
                    pdfContext.getString(R.string.sw_due) to order.dueOn?.let(::studioDate),
                ),
            )
            layout.gap()
            // The third column has an empty header because its cells hold the quantity.
            val header = listOf("№", pdfContext.getString(R.string.sw_works), "", pdfContext.getString(R.string.sw_price), pdfContext.getString(R.string.sw_total))
            layout.row(header.toTypedArray(), header = true)
            // Rows are numbered from 1, and every row receives the same header list as
            // repeatHeader.
            order.lines.forEachIndexed { index, line ->
                layout.row(
                    arrayOf(
                        "${index + 1}",
                        line.name,
                        "${line.quantity}",
                        StudioPdfFormat.rubles(line.priceRubles),
                        StudioPdfFormat.rubles(line.amount),
                    ),
                    repeatHeader = header,
                )
            }
            // The subtotal line appears only when there is a discount; without one, the total
            // stands alone.
            if (order.discountRubles > 0) {
                layout.summary(pdfContext.getString(R.string.sw_car_order_sum), StudioPdfFormat.rubles(order.subtotalRubles))
            }
            layout.summary(pdfContext.getString(R.string.sw_total), StudioPdfFormat.rubles(order.totalRubles), strong = true)
            layout.text(pdfContext.studioPdfAmountInWords(order.totalRubles))
            if (order.note.isNotBlank()) {
                layout.gap()
                layout.text(order.note.trim())
            }
            if (company.terms.isNotBlank()) {
                layout.gap()
                layout.text(pdfContext.getString(R.string.sw_terms), title = true)
                layout.text(company.terms.trim())
            }
            // frozen is true only for a signed order whose client signature came through the
            // client app. The executor hint uses the company signer, or the owner name when the
            // signer is blank.
            layout.signatures(
                pdfContext.getString(R.string.sw_customer),
                pdfContext.getString(R.string.sw_executor),
                images[StudioSignerRole.client],
                images[StudioSignerRole.studio],
                frozen = signed && book.clientAppSignature(order) != null,
                signatureHint = pdfContext.studioPdfSignatureHint(client?.name.orEmpty()),
                moscowLabel = pdfContext.getString(R.string.volna3_studio_pdf_moscow_label),
                studioHint = pdfContext.studioPdfSignatureHint(company.signer.ifBlank { company.ownerName }),
                localSignaturePlace = if (signed && book.clientAppSignature(order) == null) {
                    // The on-device place label is printed only for a signed order with no client
                    // app signature, and it is empty in every other case.
                    pdfContext.getString(R.string.volna3_studio_pdf_on_studio_device)
                } else "",
            )
        } finally {
            // finish runs before the document is written, and it also runs when drawing fails.
            layout.finish()
        }
        output.outputStream().use { stream -> document.writeTo(stream) }
        return output
    } catch (error: Exception) {
        // Deleting the file first leaves the new folder empty, so root.delete can remove it.
        output.delete()
        root.delete()
        throw error
    } finally {
        // Runs on both success and failure, after the file has been written or deleted.
        document.close()
        images.values.filterNotNull().forEach { (_, image) -> image.recycle() }
    }
}
