/*
 * Renders the paint-code section of the handbook: a locator hint chosen by make, a VIN note, and
 * four numbered guidance steps, plus loading and save-error state views. PaintGuidance normalizes
 * the make and maps it to a string resource before composing, while the two state composables wrap
 * InUCarState with a fixed kind and message.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

@Composable
internal fun PaintGuidance(make: String?) {
    // Picks the paint code locator hint for known makes, falling back to the generic one.
    val manufacturerKey = make?.trim()?.lowercase(Locale.ROOT)
    // Matching is exact after trimming and lowercasing, so " BMW " gets the bmw hint, but "Toyota
    // Motor" or null gets the default; Land Rover and Range Rover share one hint.
    val locatorRes = when (manufacturerKey) {
        "toyota" -> R.string.handbook_paint_locator_toyota
        "bmw" -> R.string.handbook_paint_locator_bmw
        "land rover", "range rover" -> R.string.handbook_paint_locator_land_rover
        else -> R.string.handbook_paint_locator_default
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        HandbookHeading(stringResource(R.string.handbook_paint_locator_title))
        Text(stringResource(locatorRes))
        HandbookSupporting(stringResource(R.string.handbook_paint_locator_vin))
        HandbookHeading(stringResource(R.string.handbook_paint_guidance_title))
        // Step numbers are 1-based: the third resource has index 2 and is passed to the step
        // format as 3.
        listOf(
            R.string.handbook_paint_guidance_1,
            R.string.handbook_paint_guidance_2,
            R.string.handbook_paint_guidance_3,
            R.string.handbook_paint_guidance_4,
        ).forEachIndexed { index, step ->
            Text(stringResource(R.string.handbook_paint_guidance_step, index + 1, stringResource(step)))
        }
        HandbookSupporting(stringResource(R.string.handbook_paint_guidance_note))
    }
}

@Composable
internal fun PaintStorageLoading() {
    InUCarState(InUCarStateKind.Loading, stringResource(R.string.handbook_paint_storage_loading))
}

@Composable
internal fun PaintSaveError() {
    InUCarState(InUCarStateKind.Error, stringResource(R.string.handbook_paint_storage_error))
}
