package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.BreakIterator
import java.util.Locale
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * A word must start with a letter or digit, so a stray combining mark never becomes an initial.
 */
private val studioNameWord = Regex("""[\p{L}\p{N}][\p{L}\p{N}\p{M}]*""")

// Слова, не являющиеся именем/фамилией (юридические формы):
// исключаются из инициалов, чтобы не попасть в них вместо фамилии
// (например, "ООО Ромашка" → "Р", а не "ОР").
private val studioLegalForms = setOf(
    "ООО", "ОАО", "ЗАО", "ПАО", "АО", "ИП", "НКО",
)

/**
 * Builds initials from the first two words that are not legal forms. The check uppercases each
 * word, so "ооо" is skipped too. For example, "Анна Мария Смирнова" gives "АМ". If no word
 * qualifies, it returns "?".
 */
fun studioClientInitials(name: String, locale: Locale): String =
    studioNameWord.findAll(name)
        .map { it.value }
        .filter { it.uppercase() !in studioLegalForms }
        .take(2)
        .joinToString(separator = "") { word ->
            val break_ = BreakIterator.getCharacterInstance(locale).apply { setText(word) }
            // The regex guarantees a non-empty word, so next() never returns DONE. Taking the
            // first character cluster keeps a letter together with its combining marks or
            // surrogate pair.
            word.substring(
                break_.first(),
                break_.next(),
            ).uppercase(locale)
        }
        .ifBlank { "?" }

@Composable
fun StudioClientAvatar(name: String, size: Dp) {
    val locale = LocalContext.current.resources.configuration.locales[0]
    // The avatar is removed from accessibility, so screen readers never read the initials.
    Box(
        modifier = Modifier
            .size(size)
            .background(InUCarPalette.gold.copy(alpha = 0.12f), CircleShape)
            .border(1.dp, InUCarPalette.separator, CircleShape)
            .clearAndSetSemantics { hideFromAccessibility() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = studioClientInitials(name, locale),
            color = InUCarPalette.goldLight,
            maxLines = 1,
            style = InUCarType.heading,
        )
    }
}

@Composable
private fun StudioCarCount(text: String, hasItems: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .background(
                if (hasItems) InUCarPalette.gold.copy(alpha = 0.13f) else InUCarPalette.raised,
                CircleShape,
            )
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        color = if (hasItems) InUCarPalette.goldLight else InUCarPalette.secondaryText,
        style = InUCarType.label,
    )
}

/**
 * Zero uses its own string instead of a plural form.
 */
@Composable
private fun studioOrdersCount(count: Int): String =
    if (count == 0) stringResource(R.string.sw_no_car_orders)
    else pluralStringResource(R.plurals.sw_client_orders_count, count, count)

/**
 * Returns null when normalization fails. A plate that does not match the pattern comes back
 * unchanged.
 */
fun studioPlateText(raw: String?): String? {
    val plate = studioNormalizePlate(raw) ?: return null
    return plate.replace(studioRussianPlate, "$1 $2 $3 $4")
}

/**
 * Drops spaces and separates every character. For example, "А 123 ВС 77" becomes "А 1 2 3 В С 7
 * 7", so each symbol is spelled out rather than read as a number.
 */
fun studioPlateSpokenCharacters(plate: String): String =
    plate.filterNot(Char::isWhitespace).toCharArray().joinToString(" ")

@Composable
private fun studioSpokenPlate(plate: String): String =
    stringResource(R.string.w3_orders_plate_spoken, studioPlateSpokenCharacters(plate))

@Composable
private fun StudioPlate(raw: String?) {
    // Shows nothing when there is no usable plate.
    val plate = studioPlateText(raw) ?: return
    val spokenPlate = studioSpokenPlate(plate)
    // Screen readers hear the spelled-out plate instead of the grouped text.
    Text(
        text = plate,
        modifier = Modifier
            .clearAndSetSemantics { contentDescription = spokenPlate }
            .background(
                InUCarPalette.primaryText,
                RoundedCornerShape(InUCarRadius.small),
            )
            .padding(horizontal = InUCarSpacing.s, vertical = InUCarSpacing.xs),
        color = InUCarPalette.onAccent,
        style = InUCarType.dataMedium.copy(fontWeight = FontWeight.Bold),
    )
}
