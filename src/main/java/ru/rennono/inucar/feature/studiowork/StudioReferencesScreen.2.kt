/*
 * Builds the references page inside a column: for finance tiers, two filter chips switch between
 * services and articles, and the body below follows the articlesTab flag. The chips read the
 * articlesTab parameter but write articlesTabState, so the selection changes only when the caller
 * passes the new state value back in.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing

// Content of the references page: the finance filter chips, and the articles or services body.
@Composable
private fun ColumnScope.StudioReferencesContent(
    tier: StudioTier,
    articlesTab: Boolean,
    book: StudioBook,
    state: StudioWorkspaceState,
    searchText: MutableState<String>,
    articlesTabState: MutableState<Boolean>
) {
    // Without finance there are no chips, but the body still follows articlesTab.
    if (tier.finance) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            FilterChip(
                selected = !articlesTab,
                onClick = { articlesTabState.value = false },
                label = { Text(stringResource(R.string.sw_services_count, book.services.size)) },
            )
            // The label counts only unarchived articles, so five articles with two archived show
            // three.
            FilterChip(
                selected = articlesTab,
                onClick = { articlesTabState.value = true },
                label = {
                    Text(
                        stringResource(R.string.sw_articles_count, book.articles.count { !it.isArchived }),
                    )
                },
            )
        }
    }
    if (articlesTab) {
        StudioArticlesContent(book = book, state = state)
    } else {
        // Only the services body gets a search callback.
        StudioServicesContent(book = book, state = state, onSearch = { searchText.value = it })
    }
}
