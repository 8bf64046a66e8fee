/*
 * Hands out one composable error state for a chat thread, kept in a private top-level val so that
 * every call to chatThreadError returns the same lambda instance rather than a new one.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState

internal object ComposableSingletonsDirectoryWiring {
    fun chatThreadError(): @Composable ColumnScope.() -> Unit = chatThreadErrorLambda
}

private val chatThreadErrorLambda: @Composable ColumnScope.() -> Unit = {
    InUCarState(
        InUCarStateKind.Error,
        stringResource(R.string.swb_chat_thread_error),
    )
}
