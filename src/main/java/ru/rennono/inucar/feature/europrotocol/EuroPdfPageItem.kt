/*
 * Renders one card for a list position: items maps that position to a page index, the heading
 * shows the page as 1-based out of pages.size, and EuroPdfPageText draws that page's text inside a
 * selection container.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun EuroPdfPageItem(
    items: List<Int>,
    pages: List<String>,
    index: Int,
) {
    // Going through items lets display order differ from page order; an index outside items
    // throws.
    val pageIndex = items[index]
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(InUCarSpacing.m),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            Text(
                text = stringResource(R.string.europrotocol_pdf_page, pageIndex + 1, pages.size),
                style = InUCarType.heading,
                modifier = Modifier.semantics { heading() },
            )
            // Lets the user select and copy the page text.
            SelectionContainer {
                EuroPdfPageText(pages, pageIndex)
            }
        }
    }
}
