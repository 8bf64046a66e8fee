/*
 * Shows the string at index in pages as body-styled text; index must lie within pages' bounds.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun EuroPdfPageText(pages: List<String>, index: Int) {
    Text(pages[index], style = InUCarType.body)
}
