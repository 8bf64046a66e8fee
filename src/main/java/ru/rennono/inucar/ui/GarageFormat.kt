package ru.rennono.inucar.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.text.NumberFormat
import java.util.Locale
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.formattedOwnerPlate
import ru.rennono.inucar.feature.tryon.TryOnBodyStyle

// Garage helpers other screens use: body style labels, number and name formatting, the photo.

/** Body style tokens stored in `bodyStyleRaw` and their labels. */
val bodyStyles: Map<String, Int> =
    TryOnBodyStyle.entries.filter { it != TryOnBodyStyle.Unknown }.associate { it.value to it.label }

/** A whole number grouped the Russian way: 1 250 000. */
fun formatNumber(value: Long): String = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(value)

/** The name a vehicle is shown under: nickname, else make and model, else its plate or VIN. */
fun vehicleName(info: VehicleInfo): String =
    info.nickname?.takeIf { it.isNotBlank() }
        ?: info.makeAndModel.ifBlank { null }
        ?: info.plate?.takeIf { it.isNotBlank() }?.let(::formattedOwnerPlate)
        ?: info.vin.orEmpty()

/** The vehicle photo stored under [sha] in [records]; nothing is drawn without one. */
@Composable
fun VehiclePhoto(records: LocalRecords, sha: String?, modifier: Modifier = Modifier, crop: Boolean = false) {
    val bitmap by produceState<Bitmap?>(null, records, sha) {
        value = sha?.let { runCatching { decodeGaragePhoto(records.blobs.read(it)) }.getOrNull() }
    }
    bitmap?.let {
        Image(
            it.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = if (crop) ContentScale.Crop else ContentScale.Fit,
        )
    }
}
