/*
 * Renders a vehicle intake inspection act as a PDF file in the app cache, running on the IO
 * dispatcher. It first gathers the signature images for each signer role, then draws the sections
 * through NaryadLayout in a fixed order: company header, title, customer and car fields, car
 * scheme with marks, damage table, intake details, handover text and the signature block. The
 * layout is finished before the document is written to the output file. If anything fails, the
 * partial file and its directory are removed and the error is rethrown. Either way, the document
 * is closed and the signature images are recycled.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.Context
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.garage.formattedOwnerPlate
import ru.rennono.inucar.feature.garage.groupedOwnerVin

/**
 * Акт приёма‑передачи авто: рисует PDF средствами Android (`PdfDocument` + `Canvas`). Силуэт авто рисуется прямо
 * на холсте (StudioCarScheme.draw), изображения подписей сторон вставляются через decodeStudioPdfImage.
 */
suspend fun renderInspectionPdf(
    context: Context,
    store: StudioBookStore,
    order: StudioOrder,
    version: StudioBookFile,
    inspection: StudioInspection,
): File = withContext(Dispatchers.IO) {
    // Акт составляется на русском.
    val pdfContext = context.studioPdfRussian()
    val book = version.book
    // A blank company name aborts the render before any directory or file is created.
    if (book.company.name.isBlank()) throw StudioWriteException()
    // Each render gets its own directory named by studioID() under cacheDir/studio-pdf.
    val root = File(context.cacheDir, "studio-pdf/${studioID()}")
    // mkdirs returns false both when the directory cannot be created and when it already exists,
    // so either case aborts.
    if (!root.mkdirs()) throw StudioWriteException()
    val output = File(root, pdfContext.getString(R.string.sw_act_pdf_filename, order.numberDigits))

    // Signatures are read only when the inspection's state is Signed; otherwise the list is empty
    // and every role below maps to null.
    val signatures = if (inspectionSignatureState(book, inspection) == StudioSignatureState.Signed) {
        book.inspectionSignatures(inspection)
    } else emptyList()
    // The map has one entry per StudioSignerRole. The first signature found for a role wins, and
    // the value stays null if that role has no signature, its attachment does not resolve, or
    // decoding yields null.
    val signedImages = StudioSignerRole.entries.associateWith { role ->
        signatures.firstOrNull { it.role == role }?.let { signature ->
            store.resolveAttachment(version, signature.imageFileName)?.let { attachment ->
                decodeStudioPdfImage(attachment)
            }?.let { signature to it }
        }
    }

    // Closed in the outer finally, after a successful write or a failure alike.
    val document = PdfDocument()
    try {
        val layout = NaryadLayout(document)
        try {
            val company = book.company
            val client = book.client(order.clientID)
            val car = book.car(order.carID)
            // Логотип освобождается и при успехе, и при любом исключении рисования.
            val logo = company.logoFileName?.let { store.resolveAttachment(version, it) }
                ?.let(::decodeStudioPdfImage)
            // The logo is passed only to the header, so it can be recycled as soon as the header
            // is drawn.
            try {
                layout.companyHeader(pdfContext, company, logo)
            } finally {
                logo?.recycle()
            }
            layout.heading(pdfContext.getString(R.string.sw_act_pdf_title, order.numberDigits))
            // Подзаголовок: номер наряда и дата осмотра.
            layout.text(pdfContext.getString(
                R.string.sw_act_pdf_subtitle,
                pdfContext.studioPdfOrderNumber(order),
                studioDate(inspection.createdAt),
            ))

            layout.fields(
                listOf(
                    pdfContext.getString(R.string.sw_customer) to pdfContext.studioPdfCustomer(client),
                    pdfContext.getString(R.string.sw_car) to car?.let { listOfNotNull(it.title, it.year).joinToString(", ") },
                    pdfContext.getString(R.string.sw_vin) to car?.vin?.takeIf(String::isNotBlank)?.let(::groupedOwnerVin),
                ),
                listOf(
                    pdfContext.getString(R.string.sw_phone) to client?.phone,
                    pdfContext.getString(R.string.sw_plate) to car?.plate?.takeIf(String::isNotBlank)?.let(::formattedOwnerPlate),
                ),
            )

            // Part titles are resolved through pdfContext, so the scheme labels follow the Russian
            // context like the rest of the act.
            val titles = StudioCarScheme.titles.map { pdfContext.getString(it) }
            layout.graphic(graphicWidth = 246, graphicHeight = 282) { canvas, width, height ->
                StudioCarScheme.draw(canvas, width, height, Color.DKGRAY, titles, inspection.marks)
            }

            layout.text(pdfContext.getString(R.string.sw_act_pdf_damage), title = true)
            // A perfect inspection prints the no-damage line even if marks exist, and no table is
            // drawn in that case.
            if (inspection.isPerfect || inspection.marks.isEmpty()) {
                layout.text(pdfContext.getString(R.string.sw_act_pdf_no_damage))
            } else {
                val columns = listOf(
                    pdfContext.getString(R.string.sw_act_mark_number),
                    pdfContext.getString(R.string.sw_act_mark_type),
                    pdfContext.getString(R.string.sw_act_mark_where),
                    pdfContext.getString(R.string.sw_photo),
                )
                layout.row(columns.toTypedArray(), header = true)
                // Rows are numbered from 1 in marks order, matching the list order; a blank note
                // shows a dash and the photo column holds only the photo count.
                inspection.marks.forEachIndexed { index, mark ->
                    layout.row(
                        arrayOf(
                            "${index + 1}",
                            pdfContext.getString(mark.label()),
                            mark.note.trim().ifEmpty { "—" },
                            "${mark.photos.size}",
                        ),
                        repeatHeader = columns,
                    )
                }
            }

            layout.gap()
            layout.text(pdfContext.getString(R.string.sw_act_intake), title = true)
            val intake = inspection.intake
            layout.field(
                pdfContext.getString(R.string.volna3_studio_pdf_mileage_label),
                intake.mileageKm?.let { pdfContext.getString(R.string.volna3_studio_pdf_mileage, StudioPdfFormat.amount(it)) },
            )
            layout.field(
                pdfContext.getString(R.string.sw_act_fuel),
                intake.fuel?.let {
                    val text = pdfContext.getString(it.label())
                    // A full tank prints the bare level label. Any other level is wrapped in the
                    // sw fuel format string.
                    if (it == StudioFuelLevel.full) text else pdfContext.getString(R.string.volna3_studio_pdf_fuel, text)
                },
            )
            layout.field(pdfContext.getString(R.string.sw_act_keys), intake.keys?.toString())
            layout.field(
                pdfContext.getString(R.string.sw_act_registration),
                intake.registration?.let { pdfContext.getString(it.label()).lowercase(StudioPdfFormat.locale) },
            )
            layout.field(pdfContext.getString(R.string.sw_act_spare), pdfContext.included(intake.spareWheel))
            layout.field(pdfContext.getString(R.string.sw_act_mats), pdfContext.included(intake.mats))
            layout.field(pdfContext.getString(R.string.sw_act_belongings), intake.belongings.trim())
            layout.field(pdfContext.getString(R.string.sw_act_special), intake.specialNotes.trim())

            layout.gap()
            layout.text(pdfContext.getString(R.string.sw_act_handover), title = true)
            layout.text(pdfContext.getString(R.string.sw_act_handover_text))

            // Подписи показываются, только если есть изображения обеих сторон.
            val inspectionSigned = signedImages.values.all { it != null }
            val clientSignature = if (inspectionSigned) signedImages[StudioSignerRole.client] else null
            val studioSignature = if (inspectionSigned) signedImages[StudioSignerRole.studio] else null
            // The studio hint uses company.signer, falling back to ownerName when signer is blank.
            layout.signatures(
                pdfContext.getString(R.string.sw_act_handed_client),
                pdfContext.getString(R.string.sw_act_received_studio),
                clientSignature,
                studioSignature,
                signatureHint = pdfContext.getString(R.string.sw_remote_sign_pdf_hint),
                studioHint = pdfContext.studioPdfSignatureHint(company.signer.ifBlank { company.ownerName }),
                localSignaturePlace = pdfContext.getString(R.string.volna3_studio_pdf_on_studio_device),
            )
        } finally {
            // Runs even when drawing throws, and always before the document is written below.
            layout.finish()
        }

        // use closes the stream after writeTo, including when writing fails.
        output.outputStream().use { stream -> document.writeTo(stream) }
        output
    } catch (error: Exception) {
        // The partial file is deleted first. root.delete removes the directory only once it is
        // empty, and the original error is then rethrown unchanged.
        output.delete()
        root.delete()
        throw error
    } finally {
        document.close()
        // Each decoded signature image is recycled after the document is closed, on both success
        // and failure.
        signedImages.values.filterNotNull().forEach { (_, image) -> image.recycle() }
    }
}

/**
 * A null value stays null. true and false map to the lowercased yes and no strings.
 */
private fun Context.included(value: Boolean?): String? = value?.let {
    getString(if (it) R.string.sw_act_yes else R.string.sw_act_no).lowercase(StudioPdfFormat.locale)
}
