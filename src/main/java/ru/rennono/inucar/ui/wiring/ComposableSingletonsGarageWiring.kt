/*
 * Returns one stored composable lambda that forwards title, onPause, header and content to
 * PapersWiring.Gate in that order, so all callers share a single instance.
 */
package ru.rennono.inucar.ui.wiring

import androidx.compose.runtime.Composable

internal object ComposableSingletonsGarageWiring {
    fun gate(): @Composable (title: String, onPause: () -> Unit, header: @Composable () -> Unit, content: @Composable () -> Unit) -> Unit = gateLambda
}

private val gateLambda: @Composable (title: String, onPause: () -> Unit, header: @Composable () -> Unit, content: @Composable () -> Unit) -> Unit = { title, onPause, header, content ->
    PapersWiring.Gate(
        title,
        onPause,
        header,
        content,
    )
}
