/*
 * Builds the text and files for printed studio orders: the text helpers read string resources, and
 * studioPdfRussian gives printed forms a fixed locale whatever the device language is.
 * renderNaryad, pdfPageCount and pdfPageImage move their work to the IO dispatcher. The page
 * helpers open the file through withStudioPdf. Sharing passes a FileProvider URI with the
 * authority packageName plus ".studiofiles" and a read grant to a system chooser.
 */
package ru.rennono.inucar.feature.studiowork

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import java.io.File
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

/**
 * Контекст с локалью [StudioPdfFormat.locale] для печатных форм, независимо от языка устройства.
 */
internal fun Context.studioPdfRussian(): Context {
    // The configuration is copied, so setting the locale changes only the new context and leaves
    // the caller's resources as they were.
    val cfg = Configuration(resources.configuration)
    cfg.setLocale(StudioPdfFormat.locale)
    return createConfigurationContext(cfg)
}

/**
 * Номер наряда, как он пишется в документе.
 */
fun Context.studioPdfOrderNumber(order: StudioOrder): String =
    getString(R.string.volna3_studio_pdf_order_number, order.numberDigits)

/** Сумма прописью по словарям из ресурсов. */
internal fun Context.studioPdfAmountInWords(value: Long): String {
    // Each dictionary is passed to StudioPdfAmountWords, which does the actual spelling of the
    // number.
    val units = resources.getStringArray(R.array.volna3_studio_pdf_amount_units).asList()
    val feminineUnits = resources.getStringArray(R.array.volna3_studio_pdf_amount_feminine_units).asList()
    val teens = resources.getStringArray(R.array.volna3_studio_pdf_amount_teens).asList()
    val tens = resources.getStringArray(R.array.volna3_studio_pdf_amount_tens).asList()
    val hundreds = resources.getStringArray(R.array.volna3_studio_pdf_amount_hundreds).asList()
    // По три формы существительного на каждый разряд.
    val nounForms = resources.getStringArray(R.array.volna3_studio_pdf_amount_noun_forms)
        .asList()
        .chunked(3)
    val amountInWords = getString(R.string.volna3_studio_pdf_amount_in_words)
    return StudioPdfAmountWords(units, feminineUnits, teens, tens, hundreds, nounForms, amountInWords)
        .format(value)
}

/**
 * Подсказка под строку подписи: имя подписанта и локализованное «подпись».
 * Пустые части пропускаются.
 */
fun Context.studioPdfSignatureHint(signer: String): String = listOf(
    signer.trim(),
    getString(R.string.volna3_studio_pdf_signature),
).filter { it.isNotEmpty() }.joinToString(" / ")

/**
 * Заказчик: организация с ИНН и контактным лицом в скобках, а без организации — имя клиента.
 */
fun Context.studioPdfCustomer(client: StudioClient?): String? {
    if (client == null) return null
    // Without a non-blank organization, the plain client name is returned even if it is blank.
    val organization = client.organization?.takeIf { it.isNotBlank() } ?: return client.name
    // A null or blank INN is dropped, so for an organization "A" with INN "1" and name "B" the
    // result is "A, " plus the INN text, then " (B)".
    val inn = client.inn?.takeIf { it.isNotBlank() }?.let { getString(R.string.sw_pdf_inn, it) }
    val contact = client.name.takeIf { it.isNotBlank() }?.let { " ($it)" }
    return listOfNotNull(organization, inn).joinToString(", ") + contact.orEmpty()
}

fun Context.orderNumber(order: StudioOrder): String =
    getString(R.string.sw_order_number, order.numberDigits)

/**
 * Digit grouping follows the device default locale, not the fixed print locale.
 */
fun Context.rubles(amount: Long): String =
    getString(R.string.sw_rubles, NumberFormat.getIntegerInstance(Locale.getDefault()).format(amount))

fun studioDate(date: Instant): String =
    studioDay(date).format(DateTimeFormatter.ofPattern("dd.MM.uuuu"))

/**
 * The zone is the system default, so the same Instant can show a different time on another device.
 */
fun studioStamp(date: Instant): String =
    date.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm"))

suspend fun renderNaryad(
    context: Context,
    store: StudioBookStore,
    order: StudioOrder,
    version: StudioBookFile,
    studioProof: StudioSignature? = null,
    remotePreview: StudioNaryadDraftProof? = null,
): File = withContext(Dispatchers.IO) {
    // Writing the PDF runs on the IO dispatcher, so callers on the main thread are not blocked.
    writeNaryadPdf(context, store, order, version, studioProof, remotePreview)
}

/**
 * Декодирует картинку для PDF, уменьшая её вдвое, пока длинная сторона больше 1600 px.
 * Возвращает `null`, если размеры прочитать не удалось.
 */
fun decodeStudioPdfImage(file: File): Bitmap? {
    val options = BitmapFactory.Options()
    // The first pass reads only the size and allocates no pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, options)
    if (options.outWidth <= 0 || options.outHeight <= 0) return null
    // inSampleSize starts at 0 and is treated as 1. For 4000 by 3000: 4000 is above 1600, so it
    // becomes 2; 2000 is still above, so it becomes 4; 1000 stops the loop.
    while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize.coerceAtLeast(1) > 1600) {
        options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
    }
    options.inJustDecodeBounds = false
    return BitmapFactory.decodeFile(file.path, options)
}

fun Context.sharePdf(file: File) {
    shareStudioFile(file, "application/pdf")
}

fun Context.shareStudioFile(file: File, mime: String) {
    val uri = FileProvider.getUriForFile(this, "$packageName.studiofiles", file)
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = mime
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    // The URI is also set as clipData, so the read-permission flag covers it for the app that
    // receives it.
    intent.clipData = ClipData.newRawUri(file.name, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val chooser = Intent.createChooser(intent, getString(R.string.sw_share))
    // Starting an activity from a context that is not an Activity requires a new task.
    if (this !is Activity) {
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(chooser)
}

suspend fun pdfPageCount(file: File): Int = withContext(Dispatchers.IO) {
    withStudioPdf(file) { renderer -> renderer.pageCount }
}

suspend fun pdfPageImage(file: File, number: Int, longEdge: Int): Bitmap = withContext(Dispatchers.IO) {
    withStudioPdf(file) { renderer ->
        renderer.openPage(number).use { page ->
            renderStudioPdfPage(page, 1, longEdge)
        }
    }
}
