/*
 * Holds composable lambdas for the vehicle journal screen. One shows an InUCarState of kind
 * Loading with the papers_loading string inside a lazy list item. The other two both draw
 * ArticleExternalIcon.
 */
package ru.rennono.inucar.feature.papers.journal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

object ComposableSingletonsVehicleJournalScreenKt {
    internal val lambda2126627193: @Composable LazyItemScope.() -> Unit =
        {
            InUCarState(InUCarStateKind.Loading, stringResource(R.string.papers_loading))
        }

    internal val lambda905562940: @Composable () -> Unit =
        {
            ArticleExternalIcon()
        }

    internal val lambda648614446: @Composable () -> Unit =
        {
            ArticleExternalIcon()
        }
}
