/*
 * Builds the spoken phrase for a detailing entry and lays out one words-and-figure line.
 * detailingSpokenWhen chooses string resources from the date, the mileage and the care family that
 * contains the kind. DetailingFactLine reads font scale and available width at composition time to
 * choose a column or a row.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Helpers that pick the voice-note wording for a detailing entry and draw one fact line of the passport.

@Composable
internal fun detailingSpokenWhen(
    kind: DetailKind?,
    date: String?,
    mileage: String?,
): String? = when {
    // Without a date the kind is ignored: the result is the mileage-only phrase, or null when
    // mileage is also missing.
    date == null -> mileage?.let {
        stringResource(R.string.service_detail_voice_mileage, it)
    }

    else -> {
        // Takes the first DetailingCare entry whose kinds include the kind, so entry order decides
        // between families that share a kind. A null kind or no match falls to the generic done
        // wording.
        val family = kind?.let { detailKind -> DetailingCare.entries.firstOrNull { detailKind in it.kinds } }
        val (dateRes, withMileageRes) = when (family) {
            DetailingCare.Ceramic -> R.string.service_detail_voice_applied to
                R.string.service_detail_voice_applied_mileage

            DetailingCare.Film -> R.string.service_detail_voice_film to
                R.string.service_detail_voice_film_mileage

            else -> R.string.service_detail_voice_done to
                R.string.service_detail_voice_done_mileage
        }
        // The mileage changes the resource, not just its argument. For example, date "12.03" with
        // mileage "40 000" uses the paired _mileage string with both values.
        if (mileage == null) stringResource(dateRes, date)
        else stringResource(withMileageRes, date, mileage)
    }
}

@Composable
internal fun DetailingFactLine(
    words: String?,
    figure: String?,
    strong: Boolean = false,
    figureColor: Color? = null,
    across: Boolean = false,
) {
    // A line with only one part still renders that part alone.
    if (words == null && figure == null) return

    // strong switches both the text style and the words color, and the figure inherits that color
    // unless figureColor is set.
    val factStyle: TextStyle = if (strong) InUCarType.dataMedium else InUCarType.support
    val wordsColor = if (strong) InUCarPalette.primaryText else InUCarPalette.secondaryText

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Large font scale or a narrow slot puts the figure under the words.
        val stacked = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale ||
            maxWidth < InUCarLayout.entryMinimumWidth

        if (stacked) {
            Column(
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                words?.let {
                    Text(text = it, color = wordsColor, style = factStyle)
                }
                figure?.let {
                    Text(text = it, color = figureColor ?: wordsColor, style = factStyle)
                }
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                verticalAlignment = Alignment.Top,
            ) {
                words?.let {
                    // With fill = across, the words take all spare width and push the figure to
                    // the right edge. Otherwise they only shrink when space runs short, so the
                    // figure follows them directly.
                    Text(
                        text = it,
                        modifier = Modifier.weight(1f, fill = across),
                        color = wordsColor,
                        style = factStyle,
                    )
                }
                // The separator dot appears only in the inline, non-across layout when both parts
                // are present.
                if (!across && words != null && figure != null) {
                    Text(text = "·", color = InUCarPalette.secondaryText, style = factStyle)
                }
                figure?.let {
                    Text(text = it, color = figureColor ?: wordsColor, style = factStyle)
                }
            }
        }
    }
}
