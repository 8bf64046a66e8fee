/*
 * Reports whether a lifecycle state is STARTED or later, such as RESUMED.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.lifecycle.Lifecycle

private suspend fun isAtLeastStarted(state: Lifecycle.State): Boolean =
    state.isAtLeast(Lifecycle.State.STARTED)
