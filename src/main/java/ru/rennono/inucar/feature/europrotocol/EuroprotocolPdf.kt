/*
 * Builds the Europrotocol PDFs: the printable paper form and a separate photo appendix.
 * makeWithText checks that the notice is printable, switches resources to Russian, loads the
 * template asset and passes everything to fill. fill draws one overlay page for each entry from
 * euroPaperPages. A front page carries the shared fields and both drivers, and a reverse page
 * belongs to one driver's role. Appendix pages follow for roles whose lists are not empty. Then
 * the overlay is composed over template page 0 or 1. evidence draws one page for each photo that
 * decodes.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RectF
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.composePdfPageBackgrounds
import java.util.Locale

/** Генерирует бумажную форму и страницы обстоятельств поверх шаблона Европротокола. */
object EuroprotocolPdf {

    /**
     * Returns only the PDF bytes from makeWithText and drops the collected page text.
     */
    fun make(context: Context, notice: EuroNotice): ByteArray =
        makeWithText(context, notice).bytes

    fun makeWithText(
        context: Context,
        notice: EuroNotice,
        checkActive: () -> Unit = {},
    ): EuroGeneratedPdf {
        // Throws IllegalArgumentException for a notice that cannot be printed, before any asset is
        // read.
        require(notice.canPrint)
        // Works on a copy of the device configuration, so role labels and other strings come out
        // in Russian whatever the device language is, and the caller's context stays unchanged.
        val russian = Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag("ru"))
        }
        val localized = context.createConfigurationContext(russian)
        // The whole template is read into memory, and its first two pages serve as backgrounds.
        val artwork = context.assets.open("europrotocol/EuroprotocolForm.pdf").use { it.readBytes() }
        return fill(localized, notice, artwork, checkActive)
    }

    private fun fill(
        context: Context,
        notice: EuroNotice,
        artwork: ByteArray,
        checkActive: () -> Unit,
    ): EuroGeneratedPdf = EuroPdfPages(context).use { pages ->
        val roleA = context.getString(R.string.europrotocol_role_a)
        val roleB = context.getString(R.string.europrotocol_paper_b)
        // One list per role is created on that role's first page and shared by all its pages.
        // Lists that are not empty get an appendix after the paper pages.
        val circumstances = mutableMapOf<EuroRole, MutableList<String>>()
        val paper = euroPaperPages(notice)
        for (page in paper) {
            // A null reverseDriver marks the front page; otherwise this is the reverse page for
            // that role.
            val (role, reverseDriver) = page
            // Runs before each page is drawn, so the caller's hook is invoked once per paper page.
            checkActive()
            val pageIndexes = circumstances.getOrPut(role) { mutableListOf() }
            pages.page(pageIndexes) { document ->
                if (reverseDriver == null) {
                    // Gives 12 characters: eight for day, month and year, then four for hours and
                    // minutes, all in the notice's zone.
                    val date = notice.formatTime(notice.occurredAt, "ddMMuuuuHHmm")
                    document.text(notice.location, x = 92, y = 146, width = 474, section = "1")
                    document.cells(
                        date.take(8), start = 92, y = 164,
                        positions = datePositions, section = "2",
                    )
                    // The time reuses the first four date offsets, measured from its own start at
                    // x 177.
                    document.cells(
                        date.takeLast(4), start = 177, y = 164,
                        positions = datePositions.take(4), section = "2",
                    )
                    document.text(
                        notice.witnesses, x = 105, y = 179, width = 461, section = "3",
                    )
                    document.driver(notice.a, right = false, role = roleA)
                    document.driver(notice.b, right = true, role = roleB)
                    // A null or false disagreement ticks the box at y 723; only true moves the
                    // tick to 736.
                    document.check(225, if (notice.conditions.disagreement == true) 736 else 723)
                    drawEuroSketch(
                        document.canvas, RectF(184f, 611f, 426f, 675f), notice.sketch, roleA, roleB,
                    )
                    document.text(notice.sketch.roadNote, x = 185, y = 675, width = 240, section = "12")
                } else {
                    // The tick at y 43 shows whose reverse this is: role A, or any other role.
                    document.check(if (role == EuroRole.A) 174 else 223, 43)
                    document.text(
                        reverseDriver.description, x = 43, y = 101, width = 507, section = "15",
                        lines = 10, step = 12,
                    )
                    // A null answer leaves both boxes blank; true and false tick boxes at
                    // different heights.
                    reverseDriver.isOwner?.let {
                        document.check(x = 198, y = if (it) 245 else 270)
                    }
                    reverseDriver.canMove?.let {
                        document.check(x = if (it) 249 else 286, y = 306)
                    }
                    document.text(
                        reverseDriver.vehicleLocation, x = 221, y = 322, width = 329, section = "17",
                    )
                    document.text(
                        reverseDriver.difference, x = 43, y = 371, width = 507, section = "18",
                        lines = 6, step = 12,
                    )
                    document.text(
                        reverseDriver.driver, x = 416, y = 448, width = 133, section = "6",
                    )
                    // Ticks this box only if the role's list already holds entries when the
                    // reverse page is drawn.
                    if (pageIndexes.isNotEmpty()) document.check(x = 547, y = 471)
                }
            }
        }
        // Appendix pages come after all paper pages, so the overlay can have more pages than the
        // paper has.
        circumstances.forEach { (role, page) ->
            if (page.isNotEmpty()) pages.appendix(role, page)
        }
        // Maps the front page to template page 0 and each reverse to page 1; front, reverse A and
        // reverse B give 0, 1, 1.
        val reverse = paper.map { if (it.reverseDriver == null) 0 else 1 }
        EuroGeneratedPdf(
            composePdfPageBackgrounds(
                background = artwork,
                backgroundPageCount = 2,
                backgroundOrder = reverse,
                overlay = pages.bytes(),
                overlayPageCount = pages.count,
                checkActive = checkActive,
            ),
            pages.pageText,
        )
    }

    /** Приложение с фотографиями: подпись, время и координаты съёмки. */
    fun evidence(context: Context, notice: EuroNotice, files: EuroDraftStore): ByteArray? =
        EuroPdfPages(context).use { pages ->
            notice.photos.forEach { photo ->
                val bitmap = BitmapFactory.decodeFile(files.photoFile(photo.id).path) ?: return@forEach
                // A photo whose file fails to decode was skipped above and gets no page. The
                // finally block frees each decoded bitmap even if drawing throws.
                try {
                    pages.page { document ->
                        document.text(
                            context.getString(photo.kind.label), x = 42, y = 60, width = 510, section = "",
                            size = 15f,
                        )
                        document.text(
                            notice.formatTime(photo.takenAt, "dd.MM.uuuu HH:mm:ss XXX"),
                            x = 42, y = 82, width = 510, section = "", size = 12f,
                        )
                        val coordinates = if (photo.latitude != null && photo.longitude != null) {
                            // Locale.ROOT keeps a dot as the decimal separator; 12.5 and 3 print
                            // as "12.500000, 3.000000".
                            String.format(Locale.ROOT, "%.6f, %.6f", photo.latitude, photo.longitude)
                        } else {
                            context.getString(R.string.europrotocol_coordinates_unavailable)
                        }
                        document.text(coordinates, x = 42, y = 104, width = 510, section = "", size = 12f)
                        // Fits the image into a 510 by 670 box and keeps its aspect ratio. A 4000
                        // by 3000 photo gets min(0.1275, 0.2233) = 0.1275 and is drawn 510 by
                        // 382.5 below the text, from y 124.
                        val scale = minOf(510f / bitmap.width, 670f / bitmap.height)
                        document.canvas.drawBitmap(
                            bitmap, null,
                            RectF(42f, 124f, 42f + bitmap.width * scale, 124f + bitmap.height * scale),
                            Paint(Paint.FILTER_BITMAP_FLAG),
                        )
                    }
                } finally {
                    bitmap.recycle()
                }
            }
            // Returns null when no photo produced a page, which includes a notice with no photos.
            if (pages.count == 0) null else pages.bytes()
        }
}
