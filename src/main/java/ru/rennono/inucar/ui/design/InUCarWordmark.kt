/*
 * Renders the app name as a text wordmark in the primary text color, with the letter U of every
 * occurrence of the brand word styled gold.
 */
package ru.rennono.inucar.ui.design

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString

import ru.rennono.inucar.R

@Composable
fun InUCarWordmark(
    modifier: Modifier = Modifier,
    style: TextStyle = InUCarType.display
) {
    Text(
        text = inUCarBrandText(stringResource(R.string.app_name)),
        modifier = modifier,
        color = InUCarPalette.primaryText,
        style = style
    )
}

fun inUCarBrandText(text: String): AnnotatedString = buildAnnotatedString {
    append(text)
    val goldStyle = SpanStyle(color = InUCarPalette.gold)
    var start = text.indexOf(BrandWord)
    while (start >= 0) {
        // The gold index is the match start plus the position of U in the brand word, so a match
        // at index 0 styles index 2.
        val goldIndex = start + BrandWord.indexOf('U')
        addStyle(goldStyle, goldIndex, goldIndex + 1)
        // The search resumes after the whole match, so overlapping matches are not counted.
        start = text.indexOf(BrandWord, start + BrandWord.length)
    }
}

private const val BrandWord = "InUCar"
