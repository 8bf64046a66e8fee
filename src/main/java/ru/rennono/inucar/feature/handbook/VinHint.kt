/*
 * Shows a hint block with details decoded from a raw VIN string. The string overload decodes off
 * the main thread and passes the result to the result overload, which renders a title, the
 * manufacturer, the model year and notes. vinNoteResource picks at most one note string from the
 * result's kind and check-digit state.
 */
package ru.rennono.inucar.feature.handbook

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/** Декодирует VIN на фоновом потоке; повторяет разбор при смене версии справочника. */
@Composable
fun VehicleVinHint(raw: String, modifier: Modifier = Modifier) {
    // A blank input renders nothing and starts no decoding.
    if (raw.isBlank()) return
    val context = LocalContext.current
    val revision by VinDecoder.referenceRevision(context).collectAsStateWithLifecycle()
    // produceState is keyed only on context, so this key block is what discards the old result and
    // decodes again when the text or the reference revision changes.
    key(raw, revision) {
        val result by produceState<VinDecoder.Result?>(initialValue = null, context) {
            value = withContext(Dispatchers.IO) { VinDecoder.decode(context, raw) }
        }
        // The initial value is null, so nothing is drawn until decoding finishes.
        result?.let { VehicleVinHint(it, modifier) }
    }
}

@Composable
fun VehicleVinHint(result: VinDecoder.Result, modifier: Modifier = Modifier) {
    val year = result.modelYear
    // An unrecognized result, or one with neither a manufacturer nor a year, renders nothing at
    // all.
    if (!result.isRecognized || (result.manufacturer == null && year == null)) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
    ) {
        Text(
            stringResource(R.string.handbook_vin_hint_title),
            style = InUCarType.heading,
            color = InUCarPalette.gold,
        )
        result.manufacturer?.let {
            Text(
                stringResource(
                    R.string.handbook_vin_field,
                    stringResource(R.string.handbook_paint_make),
                    it,
                ),
                style = InUCarType.support,
            )
        }
        year?.let {
            val lower = result.alternativeModelYear
            // With an alternative year both years go into one formatted string; otherwise the year
            // is shown as a plain number.
            val value = lower?.let { stringResource(R.string.handbook_vin_alternative_year, year, lower) }
                ?: it.toString()
            Text(
                stringResource(
                    R.string.handbook_vin_field,
                    stringResource(R.string.handbook_vin_model_year),
                    value,
                ),
                style = InUCarType.dataMedium,
            )
        }
        vinNoteResource(result)?.let { note -> HandbookSupporting(stringResource(note)) }
        // This line is added whenever the block is shown at all.
        HandbookSupporting(stringResource(R.string.handbook_vin_more_after_save))
    }
}

internal fun vinNoteResource(result: VinDecoder.Result): Int? = when {
    // Branch order sets priority: a frame number suppresses any checksum note, and a matching
    // check digit yields null.
    result.kind == VinDecoder.Kind.FRAME_NUMBER -> R.string.handbook_vin_frame
    result.checkDigit == VinDecoder.CheckDigit.MISMATCH -> R.string.handbook_vin_checksum_mismatch
    result.checkDigit == VinDecoder.CheckDigit.NOT_APPLICABLE ->
        R.string.handbook_vin_checksum_not_applicable
    else -> null
}
