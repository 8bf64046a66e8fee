/*
 * Keeps fixed composable lambdas for the expenses screen: an empty expense tile, a gold ruble
 * sign, loading and storage-note list items, and the texts of a remove action and its title. None
 * of them captures outside values, so each lives once in this object and the same instance can be
 * handed to callers.
 */
package ru.rennono.inucar.feature.expenses

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarType

internal object `ComposableSingletons$ExpensesRouteKt` {
    internal val emptyTile: @Composable () -> Unit = {
        ExpenseTile(false, null, null)
    }

    /**
     * The sign is a literal rather than a string resource, so it stays the same in every locale.
     */
    internal val rubleSign: @Composable () -> Unit = {
        Text(
            text = "₽",
            // The currency sign is decorative and hidden from accessibility services.
            modifier = Modifier.clearAndSetSemantics { },
            color = InUCarPalette.gold,
            style = InUCarType.title,
        )
    }

    /**
     * The LazyItemScope receiver means this can only serve as the content of a lazy list item.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        InUCarState(
            kind = InUCarStateKind.Loading,
            title = stringResource(R.string.loading),
        )
    }

    internal val storageNoteItem: @Composable LazyItemScope.() -> Unit = {
        ExpenseQuiet(stringResource(R.string.expenses_storage_note))
    }

    /**
     * The RowScope receiver matches the content slot of Row-based components.
     */
    internal val removeText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.expenses_remove),
            color = InUCarPalette.danger,
        )
    }

    internal val removeTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.expenses_remove_title))
    }
}
