/*
 * Reports whether a lifecycle state is STARTED or RESUMED; isAtLeast gives false for CREATED,
 * INITIALIZED and DESTROYED.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.lifecycle.Lifecycle

private class EuroStartedCheck : suspend (Lifecycle.State) -> Boolean {
    override suspend fun invoke(state: Lifecycle.State): Boolean =
        state.isAtLeast(Lifecycle.State.STARTED)
}
