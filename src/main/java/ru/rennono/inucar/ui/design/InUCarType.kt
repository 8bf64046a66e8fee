/*
 * Builds the text styles from one private helper, which fixes the sans-serif family, simple line
 * breaking and no hyphenation, and varies only size, line height and weight. Some styles are then
 * copied with letter spacing or tabular figures added, and copy keeps every other field.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.sp

internal object InUCarType {
    val display = style(34, 41, FontWeight.SemiBold).copy(
        letterSpacing = (-0.5).sp,
    )
    val title = style(22, 28, FontWeight.SemiBold)
    val section = style(19, 24, FontWeight.SemiBold)
    val heading = style(17, 22, FontWeight.SemiBold)
    val subtitle = style(16, 21)
    val body = style(17, 25)
    val support = style(15, 20)
    val stamp = style(12, 16, FontWeight.Medium).copy(
        letterSpacing = 1.1.sp,
    )
    /**
     * A short line above a title: smaller and more widely spaced than stamp.
     */
    val eyebrow = style(11, 14, FontWeight.SemiBold).copy(
        letterSpacing = 1.4.sp,
    )
    val caption = style(12, 16)
    /**
     * tnum asks for tabular figures, so all digits take one width and columns of numbers stay
     * aligned.
     */
    val dataLarge = style(28, 34, FontWeight.SemiBold).copy(
        fontFeatureSettings = "tnum",
    )
    val dataMedium = style(17, 22, FontWeight.Medium).copy(
        fontFeatureSettings = "tnum",
    )
    /**
     * label must stay above dataSmall, because object properties initialize from the top down and
     * dataSmall copies label.
     */
    val label = style(13, 18, FontWeight.Medium)
    /**
     * dataSmall is label with tabular figures.
     */
    val dataSmall = label.copy(
        fontFeatureSettings = "tnum",
    )

    /**
     * Takes size and line height as whole sp values, so style(17, 25) gives 17sp text on 25sp
     * lines, and weight defaults to Normal.
     */
    private fun style(
        size: Int,
        line: Int,
        weight: FontWeight = FontWeight.Normal,
    ): TextStyle = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = size.sp,
        lineHeight = line.sp,
        fontWeight = weight,
        lineBreak = LineBreak.Simple,
        hyphens = Hyphens.None,
    )
}
